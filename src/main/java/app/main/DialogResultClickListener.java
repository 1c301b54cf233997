/*
 * Handles three dialog clicks by kind, casting target to match: kind 0 sends {acknowledged:true}
 * through a ResponseSender, kind 1 returns the clicked index to a JsCallback, and any other kind
 * finishes the activity of a BackPressHandler.
 */
package app.main;

import android.content.DialogInterface;

import org.json.JSONObject;


public final class DialogResultClickListener implements DialogInterface.OnClickListener {
    public final int kind; public final Object target;
    public DialogResultClickListener(int kind, Object target){this.kind=kind;this.target=target;}
    @Override public final void onClick(DialogInterface dialog,int which){
        switch(kind){
            case 0:try{ JSONObject out=new JSONObject(); out.put("acknowledged",true); ((ResponseSender)target).send(ResponseFactory.success(out)); }catch(Exception ignored){} break;
            // For item lists which is the position, e.g. 2 for the third item.
            case 1:try{ ((JsCallback)target).onResult(ResponseFactory.success(new JSONObject().put("index", which))); }catch(Exception ignored){} break;
            default:((BackPressHandler)target).activity.finish();
        }
    }
}
