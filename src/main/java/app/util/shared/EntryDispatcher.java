package app.util.shared;

import app.control.EntryTarget;

import java.util.Map;

/** Hands one map entry to a target. */
public interface EntryDispatcher {
    void dispatch(EntryTarget target, Map.Entry entry);
}
