package com.talreria.p4f.events;

/**
 * A Play4Fun event parsed by EventParser, which knows how to report itself to Adjust.
 */
public interface IEvent {
    void track();
}
