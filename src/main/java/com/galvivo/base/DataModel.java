package com.galvivo.base;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 공개 데이터 클래스의 공통 부모. Its JSON form is built from the public fields of the subclass.
 */
public class DataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public DataModel() {
    }

    /** public field 들을 JSONObject 로 만든다. */
    public JSONObject toJSON() {
        return Android.fieldToJSON(this);
    }

    @Override
    public String toString() {
        // Built from toJSON, so a subclass that overrides toJSON changes this text too.
        return getClass().getSimpleName() + " " + toJSON().toString();
    }
}
