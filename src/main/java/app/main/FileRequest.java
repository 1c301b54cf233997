/*
 * Mutable holder for one pending document picker operation. Only the callback is fixed; operation,
 * text, handle and the move flag can be filled in or changed after construction.
 */
package app.main;

/**
 * The file operation waiting on the system document picker: its kind (open, open.multiple,
 * open.directory, save, copy, move), the text or source handle to write, and the page's callback.
 */
public final class FileRequest {
    public String operation;
    public final JsCallback callback;
    public String text;
    public String handle;
    public boolean move;

    public FileRequest(String operation, JsCallback callback) {
        this.operation = operation;
        this.callback = callback;
    }
}
