/*
 * Sends a dialog button's boolean answer to the callback: kind 0 reports true and any other kind
 * reports false, whichever button index was clicked.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind; public final JsCallback owner;
    public DialogChoiceClickListener(JsCallback owner,int kind){this.kind=kind;this.owner=owner;}
    @Override public final void onClick(DialogInterface dialog,int which){ if(kind==0)UiHandler.sendResult(owner,true); else UiHandler.sendResult(owner,false); }
}
