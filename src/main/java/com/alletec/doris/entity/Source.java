package com.alletec.doris.entity;

/** A stream to play. */
public class Source {

    /** The ad settings of a source, one kind per ad provider. */
    public interface AdProperties {
    }
}
