/*
 * Represents one column=value pair of a list partition, rendered as SQL text or as a name
 * fragment; both renderers are excluded from JSON.
 */
package io.zennenex.sync.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ArgoSinglePartValue {
    /**
     * 分区名
     */
    public String colName;

    /**
     * 分区值
     */
    public String colValueAsString;

    public ArgoSinglePartValue() {}

    public ArgoSinglePartValue(String colName, String colValueAsString) {
        this.colName = colName;
        this.colValueAsString = colValueAsString;
    }

    @JsonIgnore
    public String getSqlString() {
        // For example, ("p","1") gives "p=1".
        return this.colName + "=" + this.colValueAsString;
    }

    @JsonIgnore
    public String getStreamString() {
        // Joins the name and value with '_', then turns every '=' and '/' into '_', so ("p","a/b")
        // gives "p_a_b" for use inside stream and job names.
        return (this.colName + "_" + this.colValueAsString).replaceAll("=","_").replaceAll("/","_");
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColValueAsString() {
        return colValueAsString;
    }

    public void setColValueAsString(String colValueAsString) {
        this.colValueAsString = colValueAsString;
    }
}
