/*
 * Holds an alias and the entry type it names, set either through the setters or copied from a
 * KeyEntryImpl when constructed.
 */
package com.garnetor.security.pstore;

import org.garnetor.security.pstore.AliasEntry;

public class AliasEntryImpl implements AliasEntry {

    private String alias;
    private int    type;

    public AliasEntryImpl() {
    }

    AliasEntryImpl(String alias, KeyEntryImpl entry) {
        this.alias = alias;
        // Only the type is copied; the KeyEntryImpl itself is not kept.
        this.type  = entry.entryType();
    }

    public String getAlias() {
        return this.alias;
    }

    public int getEntryType() {
        return this.type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEntryType(int type) {
        this.type = type;
    }
}
