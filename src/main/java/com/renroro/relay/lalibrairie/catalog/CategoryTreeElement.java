/*
 * Node of a category tree: a name plus child nodes keyed by string. getChilds returns the map
 * itself, so changes made through it alter this node, and the private constructor lets only this
 * class create instances directly.
 */
package com.renroro.relay.lalibrairie.catalog;

import java.util.HashMap;

public class CategoryTreeElement {

    public HashMap<String, CategoryTreeElement> getChilds() {
        return this.childs;
    }

    public String getName(){
        return this.name;
    }

    private String name;
    private HashMap<String, CategoryTreeElement> childs;

    private CategoryTreeElement(String name, HashMap<String, CategoryTreeElement> childs) {
        this.name = name;
        this.childs = childs;
    }
}
