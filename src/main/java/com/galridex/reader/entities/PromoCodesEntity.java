/*
 * Holds a promo code's id, code text and description as mutable strings, each null until its
 * setter runs.
 */
package com.galridex.reader.entities;

/**
 * A promo code the checkout can apply.
 */
public class PromoCodesEntity {

    private String id, code, description;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
