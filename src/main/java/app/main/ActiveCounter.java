/*
 * Wraps a non-empty list of native capability handlers, rejecting a null or empty list or any null
 * entry, and keeps its own read-only copy so later edits to the caller's list do not reach it.
 */
package app.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActiveCounter {
    public ActiveCounter(List<NativeCapability> handlers){
        if(handlers==null||handlers.isEmpty()) throw new IllegalArgumentException("At least one native capability handler is required.");
        ArrayList<NativeCapability> copy=new ArrayList<>(handlers.size());
        for(NativeCapability handler:handlers){ if(handler==null) throw new IllegalArgumentException("Native capability handler is required."); copy.add(handler); }
        // Read-only so code holding this field cannot add or remove handlers.
        this.handlers=Collections.unmodifiableList(copy);
    }
    public final List<NativeCapability> handlers;
}
