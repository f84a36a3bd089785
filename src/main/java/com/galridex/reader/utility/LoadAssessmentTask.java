/*
 * Fetches a test's JSON in the background, either from the server or decrypted from a downloaded
 * course, fills a fresh AssessmentDataManager from it, and then opens AssessmentPlayerActivity2 on
 * the UI thread. The constructor used decides the request: a set bookmarkId means one bookmarked
 * question, courseQuiz means a course test, and neither means a test outside a course.
 * doInBackground returns a result string that onPostExecute switches on: "true", "no_internet",
 * "Auth token do not match", or "false" with an optional server message kept in message. A
 * progress dialog covers the work when the context is a live Activity.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a test into AssessmentDataManager and opens the player: a course test (from the server, or
 * offline from the downloaded course), a test outside a course, or one bookmarked question.
 */
public class LoadAssessmentTask extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final ApplicationLevel mApp;
    /**
     * The constructors that don't set these keep the defaults: index "last", an empty course id
     * and type, and bookmarks allowed.
     */
    private String title, assessmentId, courseId = "", courseType = "", index = "last", bookmarkId;
    private boolean solutionMode, bookmarkSupport = true, isDownloaded, isControlledFlow, isSample, isCompleted;
    /**
     * Set only by the course-test constructor; it selects the courses/... request path and is
     * passed on to the data manager.
     */
    private boolean courseQuiz;
    /**
     * Error text from a failing server response; onPostExecute shows it in place of the generic
     * message when it is present.
     */
    private String message;
    private ProgressDialog mProgressDialog;

    /** A test of a course. */
    public LoadAssessmentTask(Context context, String title, String assessmentId, String courseId, String courseType,
                              boolean solutionMode, boolean bookmarkSupport, boolean isDownloaded, boolean isControlledFlow,
                              String index, boolean isSample, boolean isCompleted) {
        this(context);
        this.title = title;
        this.assessmentId = assessmentId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.solutionMode = solutionMode;
        this.bookmarkSupport = bookmarkSupport;
        this.isDownloaded = isDownloaded;
        this.isControlledFlow = isControlledFlow;
        this.index = index;
        this.isSample = isSample;
        this.isCompleted = isCompleted;
        courseQuiz = true;
    }

    /** A test outside a course; courseId is "" when it belongs to none. */
    public LoadAssessmentTask(Context context, String title, String assessmentId, boolean solutionMode, String courseId) {
        this(context);
        this.title = title;
        this.assessmentId = assessmentId;
        this.solutionMode = solutionMode;
        this.courseId = courseId;
    }

    /** One bookmarked question, shown with its answer. */
    public LoadAssessmentTask(Context context, String bookmarkId) {
        this(context);
        this.bookmarkId = bookmarkId;
    }

    /**
     * Shared by all three constructors; the application object read here supplies strings,
     * connectivity and the user id.
     */
    private LoadAssessmentTask(Context context) {
        mContext = context;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog needs a window, so a non-Activity context or a finishing Activity runs
        // without one; onPostExecute checks for null before dismissing.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mProgressDialog = ProgressDialog.show(mContext, "", mApp.getSpString(R.string.loading_test, "loading_test"), true);
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        boolean online = Utility.isInternetConnected(mApp);
        try {
            String json;
            // The offline read applies only to downloaded course tests and never to bookmarks: it
            // is used when there is no network, and for SD-card courses even when online. A
            // downloaded normal course with network goes to the server.
            if (bookmarkId == null && isDownloaded && (!online || Utility.isSdCardBasedCourse(courseType))) {
                json = readDownloadedTest();
            } else if (!online) {
                return "no_internet";
            } else {
                Map<String, String> params = new HashMap<>();
                ServiceResponse response;
                if (bookmarkId != null) {
                    // Bookmarks send no query parameters; the sample preview calls the
                    // three-argument form with false.
                    response = ApiClient.doGetRequest("bookmark/question/" + bookmarkId + "/get", params);
                } else if (isSample) {
                    response = ApiClient.doGetRequest("preview/courses/" + courseId + "/assessments/" + assessmentId + "/get", params, false);
                } else {
                    // The solution flag is sent only for regular course tests and tests outside a
                    // course.
                    params.put("solution", String.valueOf(solutionMode));
                    String path = courseQuiz ? "courses/" + courseId + "/assessments/" + assessmentId + "/get" : "assessments/" + assessmentId + "/get";
                    response = ApiClient.doGetRequest(path, params);
                }
                // The auth mismatch text is checked before the status code so that it leads to a
                // fresh login instead of a toast.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (response.getStatusCode() != 200) {
                    // The null fallback leaves message null when the body has no message; a body
                    // that isn't JSON throws, and the catch also ends in "false".
                    message = new JSONObject(response.getResponse()).optString("message", null);
                    return "false";
                }
                json = response.getResponse();
            }
            // The server body and the decrypted file are read the same way and must both hold a
            // galridex:resource object.
            fillDataManager(new JSONObject(json));
            return "true";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "false";
    }

    /** The test as the downloaded course holds it, with answers and solutions. */
    private String readDownloadedTest() throws Exception {
        // The base path is either a storage-access tree URI starting with "content" or a plain
        // folder; in a plain folder the course sits under the user id, then the course id.
        String savePath = SessionUtility.getInstance(mApp).getDownloadedBooksBasePath(courseType);
        CourseDecryptManager decryptManager;
        if (savePath.startsWith("content")) {
            // Looks up the course folder by name inside the granted tree.
            DocumentFile courseDir = DocumentFile.fromTreeUri(mApp, Uri.parse(savePath)).findFile(courseId);
            decryptManager = CourseDecryptManager.getInstance(mApp, courseId, courseDir);
        } else {
            decryptManager = CourseDecryptManager.getInstance(courseId, savePath + File.separator + mApp.getUserId_2() + File.separator + courseId);
        }
        // Returns the JSON of the course item whose id is the assessment id.
        return decryptManager.getJsonById(assessmentId);
    }

    /**
     * Fills a manager taken from getFreshInstance, falling back to the task's own id and title
     * when those keys are absent; galridex:resource and galridex:questions are required and throw
     * when missing.
     */
    private void fillDataManager(JSONObject root) throws Exception {
        JSONObject resource = root.getJSONObject("galridex:resource");
        AssessmentDataManager dataManager = AssessmentDataManager.getFreshInstance();
        dataManager.setAssessmentId(root.optString("_id", assessmentId));
        dataManager.setAssessmentTitle(resource.optString("galridex:title", title));
        dataManager.setAssessmentInstruction(resource.optString("galridex:instruction", ""));
        dataManager.setAssessmentType(resource.optString("galridex:type", "assessment"));
        // The JSON gives the duration in minutes and the manager stores milliseconds: 30 becomes
        // 1,800,000, and a missing duration gives 0.
        dataManager.setAssessmentTime(resource.optLong("galridex:duration", 0) * 60000);
        dataManager.setAssessmentResource(resource);
        dataManager.setCourseQuiz(courseQuiz);
        // A bookmark task has no course id of its own, so it takes the response's courseId, or ""
        // when that is absent.
        dataManager.setCourseId(bookmarkId == null ? courseId : root.optString("courseId", ""));
        dataManager.setCourseType(courseType);
        dataManager.setCourseDownloaded(isDownloaded);
        dataManager.setCourseTocItemIndex(index);
        dataManager.setControlledFlow(isControlledFlow);
        dataManager.setSample(isSample);
        // Samples never allow bookmarking, whatever the caller asked for.
        dataManager.setBookmarkSupport(bookmarkSupport && !isSample);
        // A bookmarked question is always shown in solution mode.
        dataManager.setSolutionMode(solutionMode || bookmarkId != null);

        // Maps question id to bookmark id; a question without an entry gets an empty bookmark id.
        JSONObject bookmarks = root.optJSONObject("bookmarks");
        ArrayList<QuestionEntity> questions = new ArrayList<>();
        ArrayList<String> objectives = new ArrayList<>();
        JSONArray questionArray = resource.getJSONArray("galridex:questions");
        for (int i = 0; i < questionArray.length(); i++) {
            QuestionEntity question = new QuestionEntity(questionArray.getJSONObject(i));
            if (bookmarks != null) {
                question.setBookmarkId(bookmarks.optString(question.getQuestionId(), ""));
            }
            // Collects distinct non-empty objectives in first-seen order: objectives A, B, A give
            // [A, B].
            if (!question.getObjective().isEmpty() && !objectives.contains(question.getObjective())) {
                objectives.add(question.getObjective());
            }
            // One subjective question is enough to flag the whole test.
            if (question.getType().equals(QuestionEntity.SUBJECTIVE)) {
                dataManager.setHasSubjectiveQuestion(true);
            }
            questions.add(question);
        }
        dataManager.setQuestionsList(questions);
        dataManager.setObjectiveList(objectives);

        ArrayList<QuizSectionData> sections = new ArrayList<>();
        JSONArray sectionArray = resource.optJSONArray("galridex:sections");
        // Sections are optional; without the array the section list stays empty.
        for (int i = 0; sectionArray != null && i < sectionArray.length(); i++) {
            JSONObject section = sectionArray.getJSONObject(i);
            // A section without maxQuestions gets Integer.MAX_VALUE, so it has no practical limit.
            sections.add(new QuizSectionData(section.getString("name"), section.optInt("maxQuestions", Integer.MAX_VALUE)));
        }
        dataManager.setSectionData(sections);

        // Saved answers from the response are added after initUserAnswers, and only for question
        // ids that this test contains.
        dataManager.initUserAnswers();
        JSONObject userAnswers = root.optJSONObject("userAnswers");
        if (userAnswers != null) {
            for (QuestionEntity question : questions) {
                JSONArray answer = userAnswers.optJSONArray(question.getQuestionId());
                if (answer != null) {
                    dataManager.putUserAnswerByQuestionId(question.getQuestionId(), answer);
                }
            }
        }
        // An empty nextBookmarkId is stored when the response names none.
        if (bookmarkId != null) {
            dataManager.setBookMarkMode(true);
            dataManager.setBookMarkId(bookmarkId);
            dataManager.setNextBookMarkId(root.optString("nextBookmarkId", ""));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Matches the exact strings that doInBackground returns.
        switch (result) {
            case "true":
                Intent intent = new Intent(mContext, AssessmentPlayerActivity2.class);
                intent.putExtra("IS_COMPLETED", isCompleted);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
                // The instruction screen, or the previous bookmarked question, has done its part.
                if (mContext instanceof AssessmentInstructionActivity || mContext instanceof AssessmentPlayerActivity2) {
                    ((Activity) mContext).finish();
                }
                break;
            case "Auth token do not match":
                Utility.startLoginActivity(mContext);
                break;
            case "no_internet":
                Toast.makeText(mApp, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                break;
            default:
                // Covers "false": the server's message if one was read, otherwise the generic
                // error string.
                Toast.makeText(mApp, message != null ? message : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
