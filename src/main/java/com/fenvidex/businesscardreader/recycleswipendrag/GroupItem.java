package com.fenvidex.businesscardreader.recycleswipendrag;

/**
 * Section header of a custom field set: the group's key in the set JSON (name),
 * its "group_name" and its "order".
 */
public class GroupItem {

    private String name;
    private String groupName;
    private int order;

    public GroupItem(String name, String groupName, int order) {
        this.name = name;
        this.groupName = groupName;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getOrder() {
        return order;
    }
}
