/*
 * Wraps Glide's RequestBuilder so that each chained option call returns this subtype and never the
 * base type, which keeps the rest of a fluent chain typed as GlideRequest. Each option override
 * only calls the RequestBuilder method with the same signature and casts its result. The cast
 * holds because those methods return either this builder or a copy made through clone(), and
 * clone() keeps the runtime class. The two package-private constructors create instances, and
 * getDownloadOnlyRequest retypes one to File. autoClone() and lock() decide whether later calls
 * change a shared builder or work on a copy.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * {@link RequestBuilder} whose chained options return a {@code GlideRequest}.
 */
@SuppressWarnings("unused")
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Builds a request for a new result type from another builder's options and model;
   * getDownloadOnlyRequest uses it to retype this request to File.
   */
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass,
      @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Creates a request bound to the Glide instance, to the RequestManager that tracks its
   * lifecycle, to the class of the result it will produce, and to the Context used for resources.
   */
  GlideRequest(@NonNull Glide glide,
      @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass,
      @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Retypes this request to deliver a File and applies the shared download-only options, so the
   * source is fetched into the disk cache rather than decoded into an image.
   */
  @NonNull
  @Override
  protected GlideRequest<File> getDownloadOnlyRequest() {
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  /**
   * Scales the loaded size by the factor, which Glide requires to lie between 0 and 1; for example
   * 0.5 on a 400x200 target loads at 200x100.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> sizeMultiplier(float value) {
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(value);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }

  /**
   * With true, the load fails instead of fetching the source when the resource is in neither the
   * memory cache nor the disk cache.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }

  /**
   * Chooses whether source data, decoded resources, both or neither are written to the disk cache.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> diskCacheStrategy(
      @NonNull DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  /**
   * The placeholder shows while loading runs, the fallback when the model is null, and the error
   * image when the load fails; each has a Drawable form and a resource-id form.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.fallback(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.error(resourceId);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> skipMemoryCache(boolean flag) {
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(flag);
  }

  /**
   * Fixed pixel size used instead of the target's measured size; override(300) below is shorthand
   * for override(300, 300).
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> override(int width, int height) {
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> override(int size) {
    return (GlideRequest<TranscodeType>) super.override(size);
  }

  /**
   * Mixes the key into the cache key, so a new key for the same model forces a fresh load instead
   * of a cache hit.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> signature(@NonNull Key key) {
    return (GlideRequest<TranscodeType>) super.signature(key);
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
    return (GlideRequest<TranscodeType>) super.set(option, y);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
    return (GlideRequest<TranscodeType>) super.decode(clazz);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }

  /**
   * Compression quality from 0 to 100, used when encoded bitmaps are written to the disk cache.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> encodeQuality(int value) {
    return (GlideRequest<TranscodeType>) super.encodeQuality(value);
  }

  /**
   * Time, in microseconds, of the video frame to decode.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> frame(long value) {
    return (GlideRequest<TranscodeType>) super.frame(value);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
    return (GlideRequest<TranscodeType>) super.format(format);
  }

  /**
   * Stops Glide from decoding into hardware bitmaps, whose pixels can't be read or drawn in
   * software.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> timeout(int value) {
    return (GlideRequest<TranscodeType>) super.timeout(value);
  }

  /**
   * The optional variants apply their transform only to resource types that have one registered
   * and pass other types through unchanged; the plain variants such as centerCrop make the load
   * fail for those types.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> centerCrop() {
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  /**
   * Replaces any transformations set earlier instead of adding to them; the varargs form below
   * applies all the given ones in order.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @SuppressWarnings({"unchecked", "varargs"})
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.transform(transformations);
  }

  @SuppressWarnings({"unchecked", "varargs"})
  @Override
  @Deprecated
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> optionalTransform(
      @NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> clazz,
      @NonNull Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
  }

  @Override
  @CheckResult
  @NonNull
  public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> clazz,
      @NonNull Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
  }

  /**
   * Removes every transformation, including any added earlier in this same chain.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> dontTransform() {
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  /**
   * Turns off transitions and decodes only the first frame of an animated image.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> dontAnimate() {
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  /**
   * lock freezes the options, so later changes throw; autoClone below locks as well and makes each
   * later change work on a copy, so a shared base request can be reused without other calls
   * changing it.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> lock() {
    return (GlideRequest<TranscodeType>) super.lock();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> autoClone() {
    return (GlideRequest<TranscodeType>) super.autoClone();
  }

  /**
   * Merges another option set into this one; values it sets replace the values already here.
   */
  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
    return (GlideRequest<TranscodeType>) super.apply(requestOptions);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  /**
   * Replaces any listeners already attached, whereas addListener below keeps them and appends the
   * new one.
   */
  @NonNull
    @Override
    public GlideRequest<TranscodeType> listener(@NonNull RequestListener<TranscodeType> listener){
      return (GlideRequest<TranscodeType>) super.listener(listener);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> addListener(
            @NonNull RequestListener<TranscodeType> listener){
      return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

  /**
   * The error request starts only if the main load fails; error(Object) below builds that request
   * from this builder's options with the given model.
   */
  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@NonNull RequestBuilder<TranscodeType> requestBuilder){
      return (GlideRequest<TranscodeType>) super.error(requestBuilder);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> error(@NonNull Object o){
      return (GlideRequest<TranscodeType>) super.error(o);
    }

  /**
   * The thumbnail request runs alongside the main one, and its result shows until the full-size
   * result arrives.
   */
  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(@NonNull RequestBuilder<TranscodeType> requestBuilder){
      return (GlideRequest<TranscodeType>)super.thumbnail(requestBuilder);
    }

  @SuppressWarnings({"unchecked"})
  @SafeVarargs
    @NonNull
    @Override
    public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... requestBuilder){
        return (GlideRequest<TranscodeType>)super.thumbnail(requestBuilder);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(@Nullable List<RequestBuilder<TranscodeType>> requestBuilder){
      return (GlideRequest<TranscodeType>)super.thumbnail(requestBuilder);
    }

  /**
   * Loads the same model a second time at a fraction of the size as a preview; 0.25 on a 400x400
   * target gives a 100x100 thumbnail.
   */
  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> thumbnail(float v){
      return (GlideRequest<TranscodeType>)super.thumbnail(v);
    }

  /**
   * Each load overload sets the model; a null model skips the fetch and shows the fallback, or the
   * error image when no fallback is set.
   */
  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Object o){
      return (GlideRequest<TranscodeType>)super.load(o);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap){
      return (GlideRequest<TranscodeType>)super.load(bitmap);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Drawable drawable){
      return (GlideRequest<TranscodeType>)super.load(drawable);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable String s){
      return (GlideRequest<TranscodeType>)super.load(s);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable Uri uri){
      return (GlideRequest<TranscodeType>)super.load(uri);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable File file){
      return (GlideRequest<TranscodeType>)super.load(file);
    }

  /**
   * The Integer is a drawable or raw resource id in the app's resources.
   */
  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer integer){
      return (GlideRequest<TranscodeType>)super.load(integer);
    }

  @SuppressWarnings({"deprecation", "unchecked"})
  @Deprecated
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable URL url){
      return (GlideRequest<TranscodeType>)super.load(url);
    }

  @SuppressWarnings({"unchecked"})
    @NonNull
    @Override
    public GlideRequest<TranscodeType> load(@Nullable byte[] bytes){
      return (GlideRequest<TranscodeType>)super.load(bytes);
    }

  /**
   * Returns a GlideRequest holding a copy of all options, so later changes to either builder leave
   * the other unchanged.
   */
  @NonNull
  @Override
  public GlideRequest<TranscodeType> clone() {
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
