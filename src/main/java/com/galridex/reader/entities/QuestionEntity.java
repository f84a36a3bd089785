/*
 * Builds an immutable test question from one JSON object, filling defaults for missing keys. Text
 * and solution are turned into a language-to-text map, and the static inLanguage helper picks one
 * entry with a fallback. getText, getSolution and getOptionText all read through that helper. Only
 * the bookmark id can change after construction.
 */
package com.galridex.reader.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One question of a test. Text, option texts and the solution are held per language code. The
 * correct answer and the solution are empty unless the test was loaded with them (solution mode,
 * a bookmark, a downloaded course).
 */
public class QuestionEntity {

    /**
     * The three values the type field is expected to hold; SINGLE is also the default when the
     * JSON has no type.
     */
    public static final String SINGLE = "single", MULTIPLE = "multiple", SUBJECTIVE = "subjective";

    private final String questionId, objective, sectionName, type;
    private final double marks, negativeMarks;
    private final JSONObject text, solution;
    private final JSONArray options, answer;
    /**
     * Starts as "" and is set later through setBookmarkId.
     */
    private String bookmarkId = "";

    public QuestionEntity(JSONObject json) {
        // Reads "" when the key is missing, because optString without a default returns an empty
        // string.
        questionId = json.optString("_id");
        objective = json.optString("objective", "");
        sectionName = json.optString("section", "");
        type = json.optString("type", SINGLE);
        // A missing marks key counts as 1 mark and a missing negativeMarks key as 0, so with no
        // keys a wrong answer costs nothing.
        marks = json.optDouble("marks", 1);
        negativeMarks = json.optDouble("negativeMarks", 0);
        // Both text and solution may be a plain string or a language map; byLanguage turns either
        // one into a map.
        text = byLanguage(json.opt("text"));
        solution = byLanguage(json.opt("solution"));
        JSONArray optionArray = json.optJSONArray("options");
        // Missing options or answer become empty arrays, so getters never return null. A question
        // loaded without its answer has length 0 here.
        options = optionArray == null ? new JSONArray() : optionArray;
        JSONArray answerArray = json.optJSONArray("answer");
        answer = answerArray == null ? new JSONArray() : answerArray;
    }

    /**
     * A JSONObject is returned as it is. Any other value is wrapped under "en", and null becomes
     * an empty string, so "What is 2+2?" becomes {"en":"What is 2+2?"}.
     */
    private static JSONObject byLanguage(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject texts = new JSONObject();
        try {
            // put declares a checked JSONException, so the call has to sit inside try even though
            // its key is fixed.
            texts.put("en", value == null ? "" : value.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return texts;
    }

    /** The text for a language, else the first one given. */
    public static String inLanguage(JSONObject texts, String language) {
        // If the language is missing, this falls back to the first key the iterator yields. A text
        // wrapped from a plain string answers any language with its single "en" entry. An empty
        // map gives "".
        if (texts.has(language)) {
            return texts.optString(language);
        }
        Iterator<String> keys = texts.keys();
        return keys.hasNext() ? texts.optString(keys.next()) : "";
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getObjective() {
        return objective;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getType() {
        return type;
    }

    public double getMarks() {
        return marks;
    }

    public double getNegativeMarks() {
        return negativeMarks;
    }

    public boolean isMultiLangual() {
        // A text wrapped from a plain string has only the "en" key, so it reports false.
        return text.length() > 1;
    }

    public ArrayList<String> getLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        // Lists the keys of the question text only; the solution and the option texts may hold
        // other languages.
        for (Iterator<String> keys = text.keys(); keys.hasNext(); ) {
            languages.add(keys.next());
        }
        return languages;
    }

    public String getText(String language) {
        return inLanguage(text, language);
    }

    public String getSolution(String language) {
        return inLanguage(solution, language);
    }

    /** [{id, text}] where text is a string or {language: text}. */
    public JSONArray getOptions() {
        return options;
    }

    public String getOptionId(int index) {
        // Reads the option object at that index; an option given as a plain value has no id.
        return options.optJSONObject(index).optString("id");
    }

    public String getOptionText(int index, String language) {
        Object value = options.optJSONObject(index).opt("text");
        // An option text given as a language map goes through inLanguage, while any other value is
        // turned into a string with String.valueOf.
        return value instanceof JSONObject ? inLanguage((JSONObject) value, language) : String.valueOf(value);
    }

    public JSONArray getAnswer() {
        return answer;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public void setBookmarkId(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }
}
