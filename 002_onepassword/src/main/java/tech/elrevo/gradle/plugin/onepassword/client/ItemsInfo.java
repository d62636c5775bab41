/*
 * Holds an item with its fields as the Connect server returns it, with getters and setters that a
 * JSON binder fills by property name. A field can be identified by id or by label, and a label
 * alone can be ambiguous. In the test vault two fields are both labelled password: one has no
 * section and the other sits in section Central. The section label is what tells them apart.
 */
package tech.elrevo.gradle.plugin.onepassword.client;

import java.util.List;

/**
 * An item with its fields, as the Connect server returns it.
 */
public class ItemsInfo {
    private List<FieldsBean> fields;

    public List<FieldsBean> getFields() {
        return fields;
    }

    public void setFields(List<FieldsBean> fields) {
        this.fields = fields;
    }

    /**
     * A field of an item, in a section or not.
     */
    public static class FieldsBean {
        private String id;
        private String label;
        private String value;
        /**
         * Absent in the vault JSON for fields outside any section.
         */
        private SectionBean section;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public SectionBean getSection() {
            return section;
        }

        public void setSection(SectionBean section) {
            this.section = section;
        }
    }

    /**
     * The section a field belongs to.
     */
    public static class SectionBean {
        private String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
