package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.List;

/**
 * One variant of a product (e.g. a plan), with the validity options it can be bought for.
 */
public class ProductVariant implements Serializable {

    private final String id;
    private final String productType;
    private final List<ValidityVariant> validityVariants;

    public ProductVariant(String id, String productType, List<ValidityVariant> validityVariants) {
        this.id = id;
        this.productType = productType;
        this.validityVariants = validityVariants;
    }

    public String getId() { return id; }
    public String getProductType() { return productType; }
    public List<ValidityVariant> getValidityVariants() { return validityVariants; }
}
