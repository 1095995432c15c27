package com.talreria.core.model;

import java.io.Serializable;

/**
 * A key that unlocks content; every request carries the held keys. A key that begins with "_" is
 * hidden: it is neither announced nor listed. A key of the form "group:value" is swappable: saving
 * it replaces any held key of the same group.
 */
public class Passkey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public boolean isHidden() {
        return key != null && key.startsWith("_");
    }

    public boolean isSwappable() {
        return key != null && key.indexOf(':') > 0;
    }
}
