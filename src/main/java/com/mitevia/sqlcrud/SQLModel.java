/*
 * Base row: values maps column names to values, starting with id, and subclasses refill it in
 * setValues.
 */
package com.mitevia.sqlcrud;

import java.util.HashMap;

public abstract class SQLModel {
    public String id;
    public HashMap<String, Object> values = new HashMap<>();

    protected SQLModel(String id) {
        this.id = id;
        this.values.put("id", id);
        this.setValues();
    }

    public abstract void setValues();
}
