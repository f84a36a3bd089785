/*
 * Holds the state of one running assessment in a single shared instance: its settings, the
 * question list, the user's answers keyed by question id, subjective file uploads per question,
 * and per-section attempt counts. Callers reach it through getInstance, load questions with
 * setQuestionsList, and call initUserAnswers or setUserAnswers before any answer lookup or write.
 * The section methods compare each section's attempted count with its maximum to decide whether
 * more questions may be taken. getFreshInstance and destroyInstance replace or drop the shared
 * instance, so any reference a caller kept keeps pointing at the old data.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentDataManager {
    /**
     * Null until the first getInstance call, and again after destroyInstance; getFreshInstance
     * overwrites it.
     */
    private static AssessmentDataManager sInstance;
    private String assessmentId;
    private String assessmentTitle;
    private String assessmentInstruction = "";
    private boolean instantReport;
    private long assessmentTime = 0;
    private long previousAttemptTime = 0;
    /**
     * The getter returns this same map object, so changes a caller makes to it change the stored
     * state; the setter swaps in the caller's map as is.
     */
    private HashMap<String, String> keyEncodingMap = new HashMap<>();
    private String assessmentType = "";
    private String postSubmitMessage = "";
    /**
     * Replaced by reference in setQuestionsList, which may set it to null; the index-based readers
     * below do no range checks of their own.
     */
    private ArrayList<QuestionEntity> questionsList = new ArrayList<>();
    private boolean courseQuiz = false;
    private boolean courseDownloaded = false;
    private String courseType = "";
    private String courseId = "";
    private String courseTocItemIndex = "";
    private JSONObject assessmentResource;
    private boolean solutionMode;
    /**
     * Null until initUserAnswers or setUserAnswers runs, and reset to null by clearUserAnswers and
     * destroyInstance; the answer get and put methods dereference it directly.
     */
    private JSONObject userAnswers;
    private ArrayList<String> objectiveList = new ArrayList<>();
    private boolean arrangeBySequenceFlag;
    private boolean controlledFlow;
    private boolean hasSubjectiveQuestion;
    private JSONObject subjectiveFileUploads;
    private boolean isSample;
    private boolean bookmarkSupport;
    private boolean instantSolution;
    private long startDate;
    private int minimumSubmitTime;

    public boolean isBookMarkMode() {
        return bookMarkMode;
    }

    public void setBookMarkMode(boolean bookMarkMode) {
        this.bookMarkMode = bookMarkMode;
    }

    /**
     * Declared below its accessors; Java field order does not affect their use.
     */
    private boolean bookMarkMode;
    private String bookMarkId = "";
    private String nextBookMarkId = "";


    public String getBookMarkId() {
        return bookMarkId;
    }

    public void setBookMarkId(String bookMarkId) {
        this.bookMarkId = bookMarkId;
    }

    public String getNextBookMarkId() {
        return nextBookMarkId;
    }

    public void setNextBookMarkId(String nextBookMarkId) {
        this.nextBookMarkId = nextBookMarkId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * Creates the instance on the first call, then returns that same object on every later call
     * until it is replaced or dropped.
     */
    public static AssessmentDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new AssessmentDataManager();
        }
        return sInstance;
    }

    /**
     * Always builds a new empty instance and installs it as the shared one, whatever existed
     * before.
     */
    public static AssessmentDataManager getFreshInstance() {
        if(sInstance != null) {
            sInstance = null;
        }
       return sInstance =  new AssessmentDataManager();
    }

    /**
     * Empties only the question list; answers, uploads, section data and settings keep their
     * values.
     */
    public void clearData() {
        if(questionsList != null) {
            questionsList.clear();
        }
    }

    public int getMinimumSubmitTime() {
        return minimumSubmitTime;
    }

    public void setMinimumSubmitTime(int minimumSubmitTime) {
        this.minimumSubmitTime = minimumSubmitTime;
    }

    public int getTotalQuestionCount() {
        if(questionsList != null) {
            return questionsList.size();
        }
        return 0;
    }

    /**
     * Takes the answer from the first question alone; an empty or null list gives false.
     */
    public boolean isAssessmentMultiLingual() {
        boolean isMultiLanguage = false;
        if(questionsList != null && questionsList.size() > 0) {
            isMultiLanguage = questionsList.get(0).isMultiLangual();
        }
        return isMultiLanguage;
    }

    public boolean isInstantSolution() {
        return instantSolution;
    }

    public void setInstantSolution(boolean instantSolution) {
        this.instantSolution = instantSolution;
    }

    /**
     * Gives false for a null or empty list; otherwise index must lie within the list or get throws
     * IndexOutOfBoundsException.
     */
    public boolean isQuestionMultiLingual(int index) {
        boolean isMultiLanguage = false;
        if(questionsList != null && questionsList.size() > 0) {
            isMultiLanguage = questionsList.get(index).isMultiLangual();
        }
        return isMultiLanguage;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getAssessmentInstruction() {
        return assessmentInstruction;
    }

    public void setAssessmentInstruction(String assessmentInstruction) {
        this.assessmentInstruction = assessmentInstruction;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    public long getAssessmentTime() {
        return assessmentTime;
    }

    public void setAssessmentTime(long assessmentTime) {
        this.assessmentTime = assessmentTime;
    }

    public long getPreviousAttemptTime() {
        return previousAttemptTime;
    }

    public void setPreviousAttemptTime(long previousAttemptTime) {
        this.previousAttemptTime = previousAttemptTime;
    }

    public HashMap<String, String> getKeyEncodingMap() {
        return keyEncodingMap;
    }

    public void setKeyEncodingMap(HashMap<String, String> keyEncodingMap) {
        this.keyEncodingMap = keyEncodingMap;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public boolean isCourseQuiz() {
        return courseQuiz;
    }

    public void setCourseQuiz(boolean courseQuiz) {
        this.courseQuiz = courseQuiz;
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        this.courseDownloaded = courseDownloaded;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseTocItemIndex() {
        return courseTocItemIndex;
    }

    public void setCourseTocItemIndex(String courseTocItemIndex) {
        this.courseTocItemIndex = courseTocItemIndex;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public void setControlledFlow(boolean controlledFlow) {
        this.controlledFlow = controlledFlow;
    }

    public boolean isBookmarkSupport() {
        return bookmarkSupport;
    }

    public void setBookmarkSupport(boolean bookmarkSupport) {
        this.bookmarkSupport = bookmarkSupport;
    }

    public void setQuestionsList(ArrayList<QuestionEntity> questionsList) {
        this.questionsList = questionsList;
    }

    public JSONObject getAssessmentResource() {
        return assessmentResource;
    }

    public void setAssessmentResource(JSONObject assessmentResource) {
        this.assessmentResource = assessmentResource;
    }

    public boolean isSolutionMode() {
        return solutionMode;
    }

    public void setSolutionMode(boolean solutionMode) {
        this.solutionMode = solutionMode;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    public void setUserAnswers(JSONObject userAnswers) {
        this.userAnswers = userAnswers;
    }

    /**
     * Maps every question id to a new empty JSONArray, so questions [q1, q2] give
     * {"q1":[],"q2":[]}; a repeated id yields one key. Needs questionsList to be non-null.
     */
    public void initUserAnswers() throws JSONException {
        userAnswers = new JSONObject();
        for(int i = 0; i < questionsList.size(); i++) {
            userAnswers.put(questionsList.get(i).getQuestionId(),new JSONArray());
        }
    }

    /**
     * getJSONArray throws JSONException when the id has no entry or its value is not an array.
     */
    public JSONArray getAnswerJsonArrayByQuestionId(final String questionId) throws JSONException {
        return userAnswers.getJSONArray(questionId);
    }

    /**
     * Replaces any array already stored under this id.
     */
    public void putUserAnswerByQuestionId(final String questionId , final JSONArray answerJsonArray) throws JSONException {
        userAnswers.put(questionId,answerJsonArray);
    }

    public void clearUserAnswers() {
        userAnswers = null;
    }

    /**
     * Returns null only for a null or empty list; an out-of-range index on a non-empty list
     * throws.
     */
    public QuestionEntity getQuestionByIndex(int index) {
        if(questionsList != null && questionsList.size() > 0) {
            return questionsList.get(index);
        }
        return null;
    }

    /**
     * Returns the first question whose objective matches ignoring case, e.g. objectives [A, B, b]
     * and "b" give 1; when nothing matches the result is 0, the same as a match at the first
     * question.
     */
    public int getIndexByObjective(String objective) {
        int selcetedIndex = 0;
        for (int i = 0; i < questionsList.size(); i++) {
           if(questionsList.get(i).getObjective().equalsIgnoreCase(objective)) {
               selcetedIndex = i;
               break;
           }
        }
        return selcetedIndex;
    }

    /**
     * Clears this object's question list and answers, then drops the shared reference so the next
     * getInstance builds a new instance.
     */
    public  void destroyInstance() {
        if(sInstance != null) {
            questionsList.clear();
            userAnswers = null;
            sInstance = null;
        }
    }

    /**
     * No bounds check; an invalid position throws IndexOutOfBoundsException.
     */
    public String getObjectiveByPosition(int position) {
        return questionsList.get(position).getObjective();
    }

    public ArrayList<String> getObjectiveList() {
        return objectiveList;
    }

    public void setObjectiveList(ArrayList<String> objectiveList) {
        this.objectiveList = objectiveList;
    }

    public boolean isArrangeBySequenceFlag() {
        return arrangeBySequenceFlag;
    }

    public void setArrangeBySequenceFlag(boolean arrangeBySequenceFlag) {
        this.arrangeBySequenceFlag = arrangeBySequenceFlag;
    }

    public boolean isHasSubjectiveQuestion() {
        return hasSubjectiveQuestion;
    }

    public void setHasSubjectiveQuestion(boolean hasSubjectiveQuestion) {
        this.hasSubjectiveQuestion = hasSubjectiveQuestion;
    }

    /**
     * Null both when no uploads exist yet and when this question has no entry.
     */
    public JSONObject getSubjectiveFileUploads(String questionId)  throws JSONException{
        if(subjectiveFileUploads == null) {
            return null;
        }
        return  (subjectiveFileUploads.has(questionId)) ? subjectiveFileUploads.getJSONObject(questionId) : null;
    }

    public void setSubjectiveFileUploads(JSONObject subjectiveFileUploads) {
        this.subjectiveFileUploads = subjectiveFileUploads;
    }

    /**
     * Creates the uploads object on first use; a second call for the same id overwrites the
     * earlier value.
     */
    public void updateSubjectiveFileUploads(String questionID ,JSONObject fileUploads) throws JSONException{
        if(subjectiveFileUploads == null) {
            subjectiveFileUploads = new JSONObject();
        }
        subjectiveFileUploads.put(questionID,fileUploads);
    }

    /**
     * Does nothing when no uploads exist or the id is absent.
     */
    public void removeSubjectiveFileUploads(String questionID) {
        if(subjectiveFileUploads == null) {
            return;
        }
        if(subjectiveFileUploads.has(questionID)) {
          subjectiveFileUploads.remove(questionID);
        }
    }

    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean sample) {
        isSample = sample;
    }

    /**
     * Null until setSectionData is called; the section lookups below iterate it directly.
     */
    private ArrayList<QuizSectionData> sectionData;

    public void setSectionData(ArrayList<QuizSectionData> sectionData) {
        this.sectionData = sectionData;
    }

    /**
     * Grouping is on only when a non-null, non-empty section list has been set.
     */
    public boolean isSectionGrouping() {
        boolean sectionGrouping = false;
        if(sectionData != null && sectionData.size() > 0) {
            sectionGrouping = true;
        }
        return sectionGrouping;
    }

    /**
     * A section name with no match counts as active; a matched section stays active while
     * attempted < max, e.g. max 5 with 4 attempted gives true and with 5 attempted gives false.
     * The loop variable shadows the field of the same name.
     */
    public boolean isActiveSection(String sectionName) {
        QuizSectionData selectedSectionData = null;
        for(QuizSectionData sectionData : sectionData) {
            if(sectionData.getSectionName().equals(sectionName)) {
                selectedSectionData = sectionData;
                break;
            }
        }
        return (selectedSectionData == null) ? true : (selectedSectionData.getAttemptedCount() < selectedSectionData.getMaxQuestions());
    }

    /**
     * Skips the update when there is no grouping, the name is null or empty, or no section has
     * this name. The count moves by exactly one per call, e.g. 2 becomes 3 on increment or 1 on
     * decrement, with no bounds applied here.
     */
    public void updatedSectionAttemptedCount(String sectionName, boolean hasIncrement) {
        if(!isSectionGrouping() || sectionName == null || sectionName.isEmpty()) {
            return ;
        }
        QuizSectionData selectedSectionData = null;
        for(QuizSectionData sectionData : sectionData) {
            if(sectionData.getSectionName().equals(sectionName)) {
                selectedSectionData = sectionData;
                break;
            }
        }
        if(selectedSectionData != null) {
            int count = selectedSectionData.getAttemptedCount();
            if(hasIncrement) {
                selectedSectionData.setAttemptedCount(++count);
            } else {
                selectedSectionData.setAttemptedCount(--count);
            }
        }
    }

    /**
     * Returns the first matching section's maximum, or 0 when no section has this name.
     */
    public int getMaxQuestionCountBySectionName(String sectionName) {
        QuizSectionData selectedSectionData = null;
        for(QuizSectionData sectionData : sectionData) {
            if(sectionData.getSectionName().equals(sectionName)) {
                selectedSectionData = sectionData;
                break;
            }
        }
        if(selectedSectionData != null) {
            return selectedSectionData.getMaxQuestions();
        }
        return 0;
    }
}
