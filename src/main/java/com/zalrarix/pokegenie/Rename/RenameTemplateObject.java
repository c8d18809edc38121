package com.zalrarix.pokegenie.Rename;

/**
 * A stored template handed to RenameCustomActivity for editing (DATA_M passBy.renameTemplate).
 */
public class RenameTemplateObject {
    public RenameBlockChain blockChain;
    public String name;

    public RenameTemplateObject() {
    }

    public RenameTemplateObject(RenameBlockChain blockChain) {
        this.blockChain = blockChain;
        this.name = blockChain.name;
    }
}
