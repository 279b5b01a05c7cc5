/*
 * Provides the fixed text keys for the goals, tasks, events, alarms, priorities and categories
 * lists, plus the two-character text "[]" of an empty array.
 */
package com.elvolor.tiktim.constants;

public class ListTypes {
    public static String goalsName(){
        return "goals";
    }

    public static String tasksName(){
        return "tasks";
    }

    public static String eventsName(){
        return "events";
    }

    public static String alarmsName(){
        return "alarms";
    }

    public static String prioritiesName(){
        return "priorities";
    }

    public static String categoriesName(){
        return "categories";
    }

    public static String emptyArray(){
        return "[]";
    }
}
