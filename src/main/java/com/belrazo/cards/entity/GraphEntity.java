package com.belrazo.cards.entity;

import com.belrazo.cards.Util.CardsDef;

import java.util.List;

/**
 * The chart of a card component, as parsed by Gson (field names are the JSON keys).
 */
public class GraphEntity {
    private String title;
    private String axis_x;
    private List<String> label_x;
    private List<DataEntity> data;
    private List<GroupEntity> groups;

    public String getTitle() {
        return title;
    }

    public String getAxis_x() {
        return axis_x;
    }

    public List<String> getLabel_x() {
        return label_x;
    }

    public List<DataEntity> getData() {
        return data;
    }

    public List<GroupEntity> getGroups() {
        return groups;
    }

    public static class DataEntity {
        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A series: each data row holds the x value at index 0 and the y value at index 1.
     */
    public static class GroupEntity {
        private String subtitle;
        private CardsDef.Color color;
        private List<List<String>> data;

        public String getSubtitle() {
            return subtitle;
        }

        public CardsDef.Color getColor() {
            return color;
        }

        public List<List<String>> getData() {
            return data;
        }
    }
}
