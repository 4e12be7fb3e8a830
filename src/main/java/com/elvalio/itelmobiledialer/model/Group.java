package com.elvalio.itelmobiledialer.model;

/** A row of group_table: the group's id, name, member numbers and type. */
public class Group {
    public String groupId;
    public String name;
    public String number;
    public int groupType;
}
