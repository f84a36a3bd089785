/*
 * Holds one product as shown in store and library lists, serialisable so a whole instance can pass
 * through Java serialisation. Prices, ratings and discount are strings with numeric-looking
 * defaults, and nested data (the product JSON, sample sections, course outline items) is kept as
 * JSON text, not parsed here. Most strings default to a non-null value so unset fields read as
 * empty or zero text. isSample is the only member that derives anything; all others are plain
 * getters and setters.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A product of the store or the user's library: a course, package, eBook, video or test, with its
 * prices, its store flags and, for the library, its progress and download state.
 */
public class BookEntity implements Serializable {

    /**
     * Unset ids and titles read as "" and unset price, mrp and discount as "0", never null.
     */
    private String bookId = "", title = "", category = "", price = "0", mrp = "0", discount = "0";
    /**
     * priceWithoutTax and setupFee have no default and stay null until set.
     */
    private String priceWithoutTax, setupFee, description = "";
    /**
     * productType defaults to "courses"; bookJsonObject defaults to "{}", the text of an empty
     * JSON object.
     */
    private String courseType = "", productType = "courses", bookType = "", bookJsonObject = "{}";
    private String webUrlId = "", publisher = "", thumbnailUrl = "", rating = "0", subject = "";
    /**
     * donloadStatus is spelt as it stands and defaults to "download".
     */
    private String validityType = "", videoUrl = "", donloadStatus = "download";
    /**
     * JSON array text, defaulting to "[]"; isSample reads the first of these.
     */
    private String sampleSectionJsonArray = "[]", courseTocItemsJsonArray = "[]";
    /**
     * Counts and progress start at 0 and take any int; nothing clamps progress to a range.
     */
    private int courseProgress, courseCountInPackage, discussionCount, userCount, liveClassCount, liveTestCount;
    private int totalRatings, trialDays;
    /**
     * availableForMarket and availableOnAndroid start true; every other flag starts false.
     */
    private boolean allowOffLine, allowReview, allowSubscription, availableForMarket = true, availableOnAndroid = true;
    private boolean certificate, expired, freeTrial, hidePackageRibbon, productVariant, showValidity, singleClickCheckout;
    /**
     * Starts as an empty list; the setter stores the reference given, with no copy.
     */
    private List<ProductVariant> productVariants = new ArrayList<>();

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getMrp() { return mrp; }
    public void setMrp(String mrp) { this.mrp = mrp; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    /**
     * May return null, unlike the price getters above.
     */
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public void setPriceWithoutTax(String priceWithoutTax) { this.priceWithoutTax = priceWithoutTax; }
    public String getSetupFee() { return setupFee; }
    public void setSetupFee(String setupFee) { this.setupFee = setupFee; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCourseType() { return courseType; }
    public void setCourseType(String courseType) { this.courseType = courseType; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }
    public String getBookType() { return bookType; }
    public void setBookType(String bookType) { this.bookType = bookType; }
    /**
     * Returns the stored JSON text as is; "{}" when never set.
     */
    public String getBookJsonObject() { return bookJsonObject; }
    public void setBookJsonObject(String bookJsonObject) { this.bookJsonObject = bookJsonObject; }
    public String getWebUrlId() { return webUrlId; }
    public void setWebUrlId(String webUrlId) { this.webUrlId = webUrlId; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getRating() { return rating; }
    public void setRating(String rating) { this.rating = rating; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getValidityType() { return validityType; }
    public void setValidityType(String validityType) { this.validityType = validityType; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getDonloadStatus() { return donloadStatus; }
    public void setDonloadStatus(String donloadStatus) { this.donloadStatus = donloadStatus; }
    public String getSampleSectionJsonArray() { return sampleSectionJsonArray; }
    public void setSampleSectionJsonArray(String json) { this.sampleSectionJsonArray = json; }
    public String getCourseTocItemsJsonArray() { return courseTocItemsJsonArray; }
    public void setCourseTocItemsJsonArray(String json) { this.courseTocItemsJsonArray = json; }

    /**
     * No range check: any int, negative or above 100, is stored and returned unchanged.
     */
    public int getCourseProgress() { return courseProgress; }
    public void setCourseProgress(int courseProgress) { this.courseProgress = courseProgress; }
    public int getCourseCountInPackage() { return courseCountInPackage; }
    public void setCourseCountInPackage(int count) { this.courseCountInPackage = count; }
    public int getDiscussionCount() { return discussionCount; }
    public void setDiscussionCount(int discussionCount) { this.discussionCount = discussionCount; }
    public int getUserCount() { return userCount; }
    public void setUserCount(int userCount) { this.userCount = userCount; }
    public int getLiveClassCount() { return liveClassCount; }
    public void setLiveClassCount(int liveClassCount) { this.liveClassCount = liveClassCount; }
    public int getLiveTestCount() { return liveTestCount; }
    public void setLiveTestCount(int liveTestCount) { this.liveTestCount = liveTestCount; }
    public int getTotalRatings() { return totalRatings; }
    public void setTotalRatings(int totalRatings) { this.totalRatings = totalRatings; }
    public int getTrialDays() { return trialDays; }
    public void setTrialDays(int trialDays) { this.trialDays = trialDays; }

    public boolean isAllowOffLine() { return allowOffLine; }
    public void setAllowOffLine(boolean allowOffLine) { this.allowOffLine = allowOffLine; }
    public boolean isAllowReview() { return allowReview; }
    public void setAllowReview(boolean allowReview) { this.allowReview = allowReview; }
    public boolean isAllowSubscription() { return allowSubscription; }
    public void setAllowSubscription(boolean allowSubscription) { this.allowSubscription = allowSubscription; }
    public boolean isAvailableForMarket() { return availableForMarket; }
    public void setAvailableForMarket(boolean availableForMarket) { this.availableForMarket = availableForMarket; }
    public boolean isAvailableOnAndroid() { return availableOnAndroid; }
    public void setAvailableOnAndroid(boolean availableOnAndroid) { this.availableOnAndroid = availableOnAndroid; }
    public boolean isCertificate() { return certificate; }
    public void setCertificate(boolean certificate) { this.certificate = certificate; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public boolean isFreeTrial() { return freeTrial; }
    public void setFreeTrial(boolean freeTrial) { this.freeTrial = freeTrial; }
    public boolean isHidePackageRibbon() { return hidePackageRibbon; }
    public void setHidePackageRibbon(boolean hidePackageRibbon) { this.hidePackageRibbon = hidePackageRibbon; }
    /**
     * This flag is set on its own and isn't derived from productVariants, so the two can disagree.
     */
    public boolean isProductVariant() { return productVariant; }
    public void setProductVariant(boolean productVariant) { this.productVariant = productVariant; }
    /**
     * True unless the text is exactly "" or "[]": "[{...}]" gives true, "[]" false, and "[ ]" with
     * a space gives true because only exact matches count; if null was stored, isEmpty throws
     * NullPointerException.
     */
    public boolean isSample() { return !sampleSectionJsonArray.isEmpty() && !"[]".equals(sampleSectionJsonArray); }
    public boolean isShowValidity() { return showValidity; }
    public void setShowValidity(boolean showValidity) { this.showValidity = showValidity; }
    public boolean isSingleClickCheckout() { return singleClickCheckout; }
    public void setSingleClickCheckout(boolean singleClickCheckout) { this.singleClickCheckout = singleClickCheckout; }

    /**
     * Returns the live list, so changes made through it change this entity.
     */
    public List<ProductVariant> getProductVariants() { return productVariants; }
    public void setProductVariants(List<ProductVariant> productVariants) { this.productVariants = productVariants; }
}
