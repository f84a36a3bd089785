package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for assessments, attempts, reports, leaderboards, question bookmarks
 * and assignments. Tests are in "assessments" (courseId empty for tests outside a course), attempts
 * in "assessmentAttempts", bookmarks in "questionBookmarks", assignments in "assignments" and their
 * submissions in "assignmentSubmissions". Scores, ranks and percentiles are computed here.
 */
class AssessmentApi {

    private static final String RES = "galridex:resource";

    static void register(StubServer server) {
        server.get("assessments/upcoming", request -> upcoming(server, request));
        server.get("assessments/([^/]+)/meta", request -> {
            JSONObject test = server.find("assessments", "_id", request.group(1));
            if (test == null) {
                return notFound();
            }
            JSONObject resource = test.getJSONObject(RES);
            JSONObject meta = StubServer.json("galridex:title", resource.getString("galridex:title"),
                    "galridex:instruction", resource.optString("galridex:instruction", ""),
                    "galridex:showInstructions", resource.optBoolean("galridex:showInstructions", false));
            if (resource.has("galridex:allowedAttempts")) {
                meta.put("galridex:allowedAttempts", String.valueOf(resource.get("galridex:allowedAttempts")));
            }
            return Response.json(StubServer.json("data", new JSONArray().put(StubServer.json(RES, meta))));
        });
        server.open("GET", "preview/courses/([^/]+)/assessmentspreview/([^/]+)", request -> {
            JSONObject test = test(server, request.group(1), request.group(2));
            if (test == null) {
                return notFound();
            }
            JSONObject resource = test.getJSONObject(RES);
            JSONObject meta = StubServer.json("galridex:title", resource.getString("galridex:title"),
                    "galridex:instruction", resource.optString("galridex:instruction", ""),
                    "galridex:showInstructions", resource.optBoolean("galridex:showInstructions", false),
                    "galridex:totalQuestions", resource.getJSONArray("galridex:questions").length());
            return Response.json(StubServer.json("assessmentMeta", StubServer.json("data", new JSONArray().put(StubServer.json(RES, meta)))));
        });
        server.get("courses/([^/]+)/assessments/([^/]+)/isAttempted", request -> {
            int count = attempts(server, request.userId(), request.group(2), request.group(1)).size();
            return count == 0 ? Response.json(500, StubServer.json("message", "Not attempted")) : Response.json(StubServer.json("attempts", count));
        });
        server.get("courses/([^/]+)/assessments/([^/]+)/get", request -> load(server, request, request.group(1), request.group(2)));
        server.get("assessments/([^/]+)/get", request -> load(server, request, "", request.group(1)));
        server.open("GET", "preview/courses/([^/]+)/assessments/([^/]+)/get", request -> {
            JSONObject test = test(server, request.group(1), request.group(2));
            return test == null ? notFound() : Response.json(forLearner(test, false));
        });
        server.post("courses/([^/]+)/assessments/([^/]+)/submit", request -> submit(server, request, request.group(1), request.group(2)));
        server.post("assessments/([^/]+)/submit", request -> submit(server, request, "", request.group(1)));
        server.open("POST", "preview/courses/([^/]+)/assessments/([^/]+)/submit", request -> {
            JSONObject test = test(server, request.group(1), request.group(2));
            if (test == null) {
                return notFound();
            }
            JSONObject score = score(test, new JSONObject(request.param("answers", "{}")));
            return Response.json(StubServer.json("response", true, "marksObtained", score.get("marksObtained"), "totalMarks", score.get("assessmentTotalMarks")));
        });
        server.get("v1/assessments/([^/]+)/users", request -> report(server, request));
        server.get("assessments/([^/]+)/org/reports", request -> {
            List<JSONObject> board = leaderboard(server, request.group(1), request.param("courseId", ""));
            int skip = request.intParam("skip", 0), limit = request.intParam("limit", 12);
            JSONArray data = new JSONArray();
            for (int i = skip; i < board.size() && i < skip + limit; i++) {
                data.put(board.get(i));
            }
            return Response.json(StubServer.json("data", data));
        });

        server.get("bookmark/get", request -> {
            JSONArray data = new JSONArray();
            if ("question".equals(request.param("type"))) {
                List<JSONObject> mine = bookmarks(server, request.userId());
                int skip = request.intParam("skip", 0), limit = request.intParam("limit", 100);
                for (int i = skip; i < mine.size() && i < skip + limit; i++) {
                    JSONObject bookmark = mine.get(i);
                    JSONObject test = server.find("assessments", "_id", bookmark.getString("assessmentId"));
                    JSONObject question = question(test, bookmark.getString("questionId"));
                    data.put(StubServer.json("_id", bookmark.getString("_id"), "courseId", bookmark.getString("courseId"),
                            "itemId", bookmark.getString("questionId"), "assessmentId", bookmark.getString("assessmentId"),
                            "textSummary", firstText(question.opt("text")), "quizeTitle", test.getJSONObject(RES).getString("galridex:title"),
                            "createdDate", StubServer.date(bookmark.getLong("createdDate"))));
                }
            }
            return Response.json(StubServer.json("data", data));
        });
        server.get("bookmark/question/([^/]+)/get", request -> bookmarkedQuestion(server, request));
        server.post("bookmark/question/add", request -> {
            JSONObject test = server.find("assessments", "_id", request.param("assessmentId"));
            if (test == null || question(test, request.param("questionId", "")) == null) {
                return notFound();
            }
            for (JSONObject bookmark : bookmarks(server, request.userId())) {
                if (bookmark.getString("assessmentId").equals(test.getString("_id")) && bookmark.getString("questionId").equals(request.param("questionId"))) {
                    return Response.json(StubServer.json("response", true, "id", bookmark.getString("_id")));
                }
            }
            JSONObject bookmark = StubServer.json("_id", StubServer.newId(), "userId", request.userId(), "courseId", test.optString("courseId", ""),
                    "assessmentId", test.getString("_id"), "questionId", request.param("questionId"), "createdDate", System.currentTimeMillis());
            server.table("questionBookmarks").put(bookmark);
            return Response.json(StubServer.json("response", true, "id", bookmark.getString("_id")));
        });
        server.post("bookmark/question/delete", request -> {
            JSONArray table = server.table("questionBookmarks");
            for (int i = 0; i < table.length(); i++) {
                JSONObject bookmark = table.getJSONObject(i);
                if (bookmark.getString("_id").equals(request.param("id")) && bookmark.getString("userId").equals(request.userId())) {
                    table.remove(i);
                    return Response.json(StubServer.json("response", true));
                }
            }
            return notFound();
        });

        server.get("courses/([^/]+)/assignments/([^/]+)/get", request -> assignment(server, request, false));
        server.open("GET", "preview/courses/([^/]+)/assignments/([^/]+)/get", request -> assignment(server, request, true));
        server.get("assignments/([^/]+)/template/get", request -> {
            JSONObject assignment = server.find("assignments", "_id", request.group(1));
            String path = request.param("url", "");
            if (assignment == null || fileContent(server, assignment, request.userId(), path) == null) {
                return notFound();
            }
            return Response.text(200, server.getRoot() + "assignments/" + request.group(1) + "/file/download?path="
                    + URLEncoder.encode(path, StandardCharsets.UTF_8) + "&authToken=" + request.param("authToken"));
        });
        server.get("assignments/([^/]+)/file/download", request -> {
            JSONObject assignment = server.find("assignments", "_id", request.group(1));
            String content = assignment == null ? null : fileContent(server, assignment, request.userId(), request.param("path", ""));
            return content == null ? notFound() : Response.text(200, content);
        });
        server.open("GET", "preview/courses/([^/]+)/assignments/([^/]+)/template/download", request -> {
            JSONObject assignment = server.find("assignments", "_id", request.group(2));
            if (assignment == null || !assignment.getString("courseId").equals(request.group(1))) {
                return notFound();
            }
            return Response.text(200, assignment.optString("templateContent", ""));
        });
        server.post("courses/([^/]+)/assignments/([^/]+)/file/mobile/upload", request -> {
            JSONObject assignment = server.find("assignments", "_id", request.group(2));
            Response refused = refuseSubmission(server, assignment, request);
            if (refused != null) {
                return refused;
            }
            if (!request.files.containsKey("fileToUpload")) {
                return Response.json(400, StubServer.json("message", "No file was sent"));
            }
            byte[] content = request.files.get("fileToUpload");
            String fileName = request.fileNames.get("fileToUpload");
            JSONObject submission = newSubmission(server, request, assignment);
            submission.put("fileName", fileName).put("fileSize", content.length)
                    .put("filePath", "submissions/" + submission.getString("_id") + "/" + fileName)
                    .put("content", new String(content, StandardCharsets.ISO_8859_1));
            return Response.json(StubServer.json("response", true, "id", submission.getString("_id")));
        });
        server.post("courses/([^/]+)/assignments/([^/]+)/notes/save", request -> {
            JSONObject assignment = server.find("assignments", "_id", request.group(2));
            String notes = request.param("notes", "").trim();
            if (notes.isEmpty()) {
                return Response.json(400, StubServer.json("message", "The note is empty"));
            }
            if ("true".equals(request.param("addToLast"))) {
                List<JSONObject> mine = submissions(server, request.userId(), request.group(2));
                if (assignment == null || mine.isEmpty()) {
                    return notFound();
                }
                mine.get(0).put("notes", notes);
                return Response.json(StubServer.json("response", true));
            }
            Response refused = refuseSubmission(server, assignment, request);
            if (refused != null) {
                return refused;
            }
            newSubmission(server, request, assignment).put("notes", notes);
            return Response.json(StubServer.json("response", true));
        });
    }

    private static Response notFound() {
        return Response.json(404, StubServer.json("message", "Not found"));
    }

    /** The test of that course ("" for a test outside a course). */
    private static JSONObject test(StubServer server, String courseId, String id) throws Exception {
        JSONObject test = server.find("assessments", "_id", id);
        return test != null && test.optString("courseId", "").equals(courseId) ? test : null;
    }

    private static JSONObject question(JSONObject test, String questionId) throws Exception {
        JSONArray questions = test.getJSONObject(RES).getJSONArray("galridex:questions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getString("_id").equals(questionId)) {
                return questions.getJSONObject(i);
            }
        }
        return null;
    }

    private static String firstText(Object text) throws Exception {
        if (text instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) text).keys();
            return keys.hasNext() ? ((JSONObject) text).optString(keys.next()) : "";
        }
        return text == null ? "" : text.toString();
    }

    /** The user's attempts at a test, newest first. */
    private static List<JSONObject> attempts(StubServer server, String userId, String testId, String courseId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject attempt : server.rows("assessmentAttempts", "assessmentId", testId)) {
            if (attempt.getString("userId").equals(userId) && attempt.optString("courseId", "").equals(courseId)) {
                found.add(attempt);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("createdDate")).reversed());
        return found;
    }

    /** The test as a learner may see it: answers and solutions only when allowed. */
    private static JSONObject forLearner(JSONObject test, boolean withAnswers) throws Exception {
        JSONObject copy = new JSONObject(test.toString());
        JSONArray questions = copy.getJSONObject(RES).getJSONArray("galridex:questions");
        for (int i = 0; i < questions.length() && !withAnswers; i++) {
            questions.getJSONObject(i).remove("answer");
            questions.getJSONObject(i).remove("solution");
        }
        return copy;
    }

    private static JSONObject bookmarksOf(StubServer server, String userId, String testId) throws Exception {
        JSONObject marks = new JSONObject();
        for (JSONObject bookmark : bookmarks(server, userId)) {
            if (bookmark.getString("assessmentId").equals(testId)) {
                StubServer.put(marks, bookmark.getString("questionId"), bookmark.getString("_id"));
            }
        }
        return marks;
    }

    /** Why a new attempt is refused now, or null. */
    private static Response refuseAttempt(StubServer server, JSONObject test, String userId, String courseId) throws Exception {
        JSONObject resource = test.getJSONObject(RES);
        long now = System.currentTimeMillis();
        if (resource.optLong("galridex:startTime", 0) > now) {
            return Response.json(403, StubServer.json("message", "This test has not started yet."));
        }
        if (resource.has("galridex:endTime") && resource.getLong("galridex:endTime") < now) {
            return Response.json(403, StubServer.json("message", "This test has ended."));
        }
        int count = attempts(server, userId, test.getString("_id"), courseId).size();
        if (resource.optString("galridex:type").equals("livetest") && count > 0) {
            return Response.json(409, StubServer.json("message", "You have already taken this test."));
        }
        int allowed = resource.optInt("galridex:allowedAttempts", 0);
        if (allowed > 0 && count >= allowed) {
            return Response.json(403, StubServer.json("message", "You have used all your attempts for this test."));
        }
        return null;
    }

    private static Response load(StubServer server, Request request, String courseId, String id) throws Exception {
        JSONObject test = test(server, courseId, id);
        if (test == null) {
            return notFound();
        }
        JSONObject body;
        if ("true".equals(request.param("solution"))) {
            List<JSONObject> mine = attempts(server, request.userId(), id, courseId);
            if (!test.getJSONObject(RES).optBoolean("galridex:showSolutionsToLearner", true)) {
                return Response.json(403, StubServer.json("message", "Solutions are not shown for this test."));
            }
            if (mine.isEmpty()) {
                return Response.json(403, StubServer.json("message", "Take the test to see its solutions."));
            }
            body = forLearner(test, true).put("userAnswers", mine.get(0).getJSONObject("answers"));
        } else {
            Response refused = refuseAttempt(server, test, request.userId(), courseId);
            if (refused != null) {
                return refused;
            }
            body = forLearner(test, false);
        }
        return Response.json(body.put("bookmarks", bookmarksOf(server, request.userId(), id)));
    }

    private static boolean sameSet(JSONArray answer, JSONArray correct) throws Exception {
        if (answer.length() != correct.length()) {
            return false;
        }
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < correct.length(); i++) {
            expected.add(correct.optString(i));
        }
        for (int i = 0; i < answer.length(); i++) {
            if (!expected.contains(answer.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scores answers by the test's key: marks for a right answer, minus the negative marks for a
     * wrong one. A section counts only its first maxQuestions answers, and its total only its
     * maxQuestions best-marked questions. An answered subjective question waits for review.
     */
    static JSONObject score(JSONObject test, JSONObject answers) throws Exception {
        JSONObject resource = test.getJSONObject(RES);
        JSONArray questions = resource.getJSONArray("galridex:questions");
        Map<String, Integer> limits = new LinkedHashMap<>();
        JSONArray sections = resource.optJSONArray("galridex:sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            limits.put(sections.getJSONObject(i).getString("name"), sections.getJSONObject(i).optInt("maxQuestions", Integer.MAX_VALUE));
        }
        Map<String, Integer> answeredInSection = new LinkedHashMap<>();
        Map<String, List<Double>> sectionMarks = new LinkedHashMap<>();
        Map<String, JSONObject> goals = new LinkedHashMap<>();
        int correct = 0, incorrect = 0, skipped = 0, pending = 0;
        double marks = 0, total = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            String section = question.optString("section", "");
            double questionMarks = question.optDouble("marks", 1);
            if (limits.containsKey(section)) {
                sectionMarks.computeIfAbsent(section, k -> new ArrayList<>()).add(questionMarks);
            } else {
                total += questionMarks;
            }
            JSONArray answer = answers.optJSONArray(question.getString("_id"));
            if (answer != null && answer.length() > 0 && limits.containsKey(section)) {
                int used = answeredInSection.merge(section, 1, Integer::sum);
                if (used > limits.get(section)) {
                    answer = null;
                }
            }
            JSONObject goal = goals.computeIfAbsent(question.optString("objective", "General"), name -> StubServer.json("goalName", name,
                    "correctQuestions", 0, "incorrectQuestions", 0, "skipped", 0, "totalMarks", 0.0, "totalQuestions", 0, "marksObtained", 0.0));
            goal.put("totalQuestions", goal.getInt("totalQuestions") + 1).put("totalMarks", goal.getDouble("totalMarks") + questionMarks);
            if (answer == null || answer.length() == 0) {
                skipped++;
                goal.put("skipped", goal.getInt("skipped") + 1);
            } else if (question.optString("type").equals("subjective")) {
                pending++;
            } else if (sameSet(answer, question.getJSONArray("answer"))) {
                correct++;
                marks += questionMarks;
                goal.put("correctQuestions", goal.getInt("correctQuestions") + 1).put("marksObtained", goal.getDouble("marksObtained") + questionMarks);
            } else {
                double negative = question.optDouble("negativeMarks", 0);
                incorrect++;
                marks -= negative;
                goal.put("incorrectQuestions", goal.getInt("incorrectQuestions") + 1).put("marksObtained", goal.getDouble("marksObtained") - negative);
            }
        }
        for (Map.Entry<String, List<Double>> section : sectionMarks.entrySet()) {
            section.getValue().sort(Comparator.reverseOrder());
            for (int i = 0; i < section.getValue().size() && i < limits.get(section.getKey()); i++) {
                total += section.getValue().get(i);
            }
        }
        return StubServer.json("marksObtained", marks, "assessmentTotalMarks", total, "correctQuestions", correct,
                "incorrectQuestions", incorrect, "skippedQuestions", skipped, "pendingQuestions", pending,
                "totalQuestions", questions.length(), "goals", new JSONArray(goals.values()));
    }

    private static Response submit(StubServer server, Request request, String courseId, String id) throws Exception {
        JSONObject test = test(server, courseId, id);
        if (test == null) {
            return notFound();
        }
        Response refused = refuseAttempt(server, test, request.userId(), courseId);
        if (refused != null) {
            return refused;
        }
        JSONObject answers = new JSONObject(request.param("answers", "{}"));
        JSONObject attempt = score(test, answers);
        attempt.put("_id", StubServer.newId()).put("userId", request.userId()).put("assessmentId", id).put("courseId", courseId)
                .put("answers", answers).put("totalTime", Math.max(0, Long.parseLong(request.param("timeTaken", "0"))))
                .put("createdDate", System.currentTimeMillis());
        server.table("assessmentAttempts").put(attempt);
        JSONObject resource = test.getJSONObject(RES);
        double percentage = attempt.getDouble("assessmentTotalMarks") == 0 ? 0 : 100 * attempt.getDouble("marksObtained") / attempt.getDouble("assessmentTotalMarks");
        if (!courseId.isEmpty() && attempt.getInt("pendingQuestions") == 0 && percentage >= resource.optDouble("galridex:passingPercentage", 0)) {
            completeItem(server, request.userId(), courseId, id);
        }
        return Response.json(StubServer.json("response", true, "_id", attempt.getString("_id"),
                "marksObtained", attempt.get("marksObtained"), "totalMarks", attempt.get("assessmentTotalMarks")));
    }

    /** Marks the course item done in the learner's course report. */
    private static void completeItem(StubServer server, String userId, String courseId, String itemId) throws Exception {
        JSONObject report = null;
        for (JSONObject row : server.rows("reports", "courseId", courseId)) {
            if (row.optString("userId").equals(userId)) {
                report = row;
            }
        }
        if (report == null) {
            report = StubServer.json("userId", userId, "courseId", courseId, "startDate", System.currentTimeMillis(), "courseItems", new JSONObject());
            server.table("reports").put(report);
        }
        JSONObject items = report.optJSONObject("courseItems");
        if (items == null) {
            items = new JSONObject();
            report.put("courseItems", items);
        }
        JSONObject item = items.optJSONObject(itemId);
        items.put(itemId, (item == null ? StubServer.json("id", itemId) : item).put("completed", true));
    }

    /** Each learner's latest attempt, best first, with competition ranks (equal marks, equal rank). */
    private static List<JSONObject> leaderboard(StubServer server, String testId, String courseId) throws Exception {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject attempt : server.rows("assessmentAttempts", "assessmentId", testId)) {
            JSONObject seen = latest.get(attempt.getString("userId"));
            if (attempt.optString("courseId", "").equals(courseId) && attempt.optInt("pendingQuestions", 0) == 0
                    && (seen == null || seen.getLong("createdDate") < attempt.getLong("createdDate"))) {
                latest.put(attempt.getString("userId"), attempt);
            }
        }
        List<JSONObject> board = new ArrayList<>(latest.values());
        board.sort(Comparator.comparingDouble((JSONObject a) -> -a.optDouble("marksObtained", 0)).thenComparingLong(a -> a.optLong("createdDate")));
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < board.size(); i++) {
            JSONObject attempt = board.get(i);
            int rank = i == 0 || attempt.getDouble("marksObtained") < board.get(i - 1).getDouble("marksObtained") ? i + 1 : rows.get(i - 1).getInt("rank");
            JSONObject user = server.find("users", "_id", attempt.getString("userId"));
            rows.add(StubServer.json("userId", attempt.getString("userId"), "fname", user != null ? user.optString("fname") : attempt.optString("fname"),
                    "marksObtained", attempt.getDouble("marksObtained"), "rank", rank));
        }
        return rows;
    }

    private static Response report(StubServer server, Request request) throws Exception {
        String courseId = request.param("courseId", "");
        JSONObject test = test(server, courseId, request.group(1));
        if (test == null) {
            return notFound();
        }
        JSONObject resource = new JSONObject(test.getJSONObject(RES).toString());
        resource.remove("galridex:questions");
        JSONObject body = StubServer.json("assessment", StubServer.json(RES, resource));
        List<JSONObject> mine = attempts(server, request.userId(), test.getString("_id"), courseId);
        if (mine.isEmpty() || mine.get(0).optInt("pendingQuestions", 0) > 0) {
            return Response.json(body);
        }
        List<JSONObject> board = leaderboard(server, test.getString("_id"), courseId);
        int rank = 0, below = 0;
        double myMarks = mine.get(0).getDouble("marksObtained");
        for (JSONObject row : board) {
            if (row.getString("userId").equals(request.userId())) {
                rank = row.getInt("rank");
            } else if (row.getDouble("marksObtained") < myMarks) {
                below++;
            }
        }
        JSONArray goals = new JSONArray(), levels = new JSONArray();
        for (JSONObject attempt : mine) {
            JSONArray attemptGoals = attempt.optJSONArray("goals");
            for (int i = 0; attemptGoals != null && i < attemptGoals.length(); i++) {
                goals.put(new JSONObject(attemptGoals.getJSONObject(i).toString()).put("questionLevelId", attempt.getString("_id")));
            }
            levels.put(StubServer.json("createdDate", StubServer.json("time", attempt.getLong("createdDate")),
                    "marksObtained", attempt.getDouble("marksObtained"), "assessmentTotalMarks", attempt.getDouble("assessmentTotalMarks"),
                    "correctQuestions", attempt.getInt("correctQuestions"), "incorrectQuestions", attempt.getInt("incorrectQuestions"),
                    "skippedQuestions", attempt.getInt("skippedQuestions"), "totalTime", attempt.getLong("totalTime"),
                    "totalQuestions", attempt.getInt("totalQuestions")));
        }
        JSONObject report = StubServer.json("rank", rank, "totalStudents", board.size(),
                "percentile", String.format(java.util.Locale.US, "%.2f", 100.0 * below / board.size()),
                "userQuestionLevelReport", new JSONArray().put(StubServer.json("_id", mine.get(0).getString("_id"))),
                "userGoalLevelReport", goals, "userAssessmentLevelReport", levels);
        if (resource.optString("galridex:type").equals("livetest")) {
            report.put("orgAssessmentLevelReport", new JSONArray().put(StubServer.json("totalStudents", board.size())));
            return Response.json(body.put("liveReport", report));
        }
        return Response.json(body.put("practiceReport", report));
    }

    /** Scheduled tests still to come or open now that the learner has not taken, soonest first. */
    private static Response upcoming(StubServer server, Request request) throws Exception {
        long now = System.currentTimeMillis();
        List<JSONObject> tests = new ArrayList<>();
        for (JSONObject test : server.rows("assessments", null, null)) {
            JSONObject resource = test.getJSONObject(RES);
            if (resource.has("galridex:startTime") && resource.optLong("galridex:endTime", Long.MAX_VALUE) > now
                    && attempts(server, request.userId(), test.getString("_id"), test.optString("courseId", "")).isEmpty()) {
                tests.add(test);
            }
        }
        tests.sort(Comparator.comparingLong(t -> t.optJSONObject(RES).optLong("galridex:startTime")));
        JSONArray data = new JSONArray();
        for (JSONObject test : tests) {
            JSONObject resource = test.getJSONObject(RES);
            data.put(StubServer.json("_id", test.getString("_id"), "title", resource.getString("galridex:title"),
                    "subject", resource.optString("galridex:subject", ""), "duration", resource.optInt("galridex:duration", 0),
                    "startTime", resource.getLong("galridex:startTime")));
        }
        return Response.json(StubServer.json("data", data));
    }

    /** The user's question bookmarks, newest first. */
    private static List<JSONObject> bookmarks(StubServer server, String userId) throws Exception {
        List<JSONObject> mine = server.rows("questionBookmarks", "userId", userId);
        mine.sort(Comparator.comparingLong((JSONObject b) -> b.optLong("createdDate")).reversed());
        return mine;
    }

    /** One bookmarked question as a one-question test, with the id of the bookmark after it. */
    private static Response bookmarkedQuestion(StubServer server, Request request) throws Exception {
        List<JSONObject> mine = bookmarks(server, request.userId());
        for (int i = 0; i < mine.size(); i++) {
            JSONObject bookmark = mine.get(i);
            if (!bookmark.getString("_id").equals(request.group(1))) {
                continue;
            }
            JSONObject test = server.find("assessments", "_id", bookmark.getString("assessmentId"));
            JSONObject copy = forLearner(test, test.getJSONObject(RES).optBoolean("galridex:showSolutionsToLearner", true));
            JSONObject question = question(copy, bookmark.getString("questionId"));
            copy.getJSONObject(RES).put("galridex:questions", new JSONArray().put(question)).remove("galridex:sections");
            copy.getJSONObject(RES).remove("galridex:duration");
            List<JSONObject> tried = attempts(server, request.userId(), test.getString("_id"), test.optString("courseId", ""));
            JSONObject answers = new JSONObject();
            if (!tried.isEmpty() && tried.get(0).getJSONObject("answers").has(question.getString("_id"))) {
                answers.put(question.getString("_id"), tried.get(0).getJSONObject("answers").get(question.getString("_id")));
            }
            return Response.json(copy.put("userAnswers", answers).put("bookmarks", StubServer.json(question.getString("_id"), bookmark.getString("_id")))
                    .put("nextBookmarkId", i + 1 < mine.size() ? mine.get(i + 1).getString("_id") : ""));
        }
        return notFound();
    }

    /** The user's submissions of an assignment, newest first. */
    private static List<JSONObject> submissions(StubServer server, String userId, String assignmentId) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject submission : server.rows("assignmentSubmissions", "assignmentId", assignmentId)) {
            if (submission.getString("userId").equals(userId)) {
                mine.add(submission);
            }
        }
        mine.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("date")).reversed());
        return mine;
    }

    private static boolean isAvailable(JSONObject resource) throws Exception {
        long now = System.currentTimeMillis();
        return !"timebased".equalsIgnoreCase(resource.optString("galridex:availability"))
                || (resource.optLong("galridex:startTime", 0) <= now && now <= resource.optLong("galridex:endTime", Long.MAX_VALUE));
    }

    private static Response assignment(StubServer server, Request request, boolean preview) throws Exception {
        JSONObject assignment = server.find("assignments", "_id", request.group(2));
        if (assignment == null || !assignment.getString("courseId").equals(request.group(1))) {
            return notFound();
        }
        JSONObject resource = new JSONObject(assignment.getJSONObject(RES).toString());
        resource.put("galridex:isAvailable", isAvailable(resource));
        JSONObject body = StubServer.json(RES, resource);
        List<JSONObject> mine = preview ? new ArrayList<>() : submissions(server, request.userId(), assignment.getString("_id"));
        if (!mine.isEmpty()) {
            JSONArray data = new JSONArray();
            for (JSONObject submission : mine) {
                data.put(StubServer.json("date", StubServer.json("time", submission.getLong("date")), "fileName", submission.optString("fileName", ""),
                        "filePath", submission.optString("filePath", ""), "fileSize", submission.optLong("fileSize", 0),
                        "message", submission.optString("message", ""), "status", submission.getString("status"), "notes", submission.optString("notes", "")));
            }
            body.put("report", StubServer.json("status", mine.get(0).getString("status"), "data", data));
        }
        return Response.json(body);
    }

    /** The template, or one of the user's own submitted files. */
    private static String fileContent(StubServer server, JSONObject assignment, String userId, String path) throws Exception {
        if (!path.isEmpty() && path.equals(assignment.getJSONObject(RES).optString("galridex:filePath"))) {
            return assignment.optString("templateContent", "");
        }
        for (JSONObject submission : submissions(server, userId, assignment.getString("_id"))) {
            if (path.equals(submission.optString("filePath"))) {
                return submission.optString("content", "");
            }
        }
        return null;
    }

    /** Why the user may not hand in now: closed, accepted already, or still under review. */
    private static Response refuseSubmission(StubServer server, JSONObject assignment, Request request) throws Exception {
        if (assignment == null || !assignment.getString("courseId").equals(request.group(1))) {
            return notFound();
        }
        if (!isAvailable(assignment.getJSONObject(RES))) {
            return Response.json(403, StubServer.json("message", "This assignment is not open now."));
        }
        List<JSONObject> mine = submissions(server, request.userId(), assignment.getString("_id"));
        String status = mine.isEmpty() ? "" : mine.get(0).getString("status");
        if (status.equals("reviewed") || status.equals("under review")) {
            return Response.json(409, StubServer.json("message", "The last submission is " + status + "."));
        }
        return null;
    }

    private static JSONObject newSubmission(StubServer server, Request request, JSONObject assignment) throws Exception {
        JSONObject submission = StubServer.json("_id", StubServer.newId(), "userId", request.userId(), "courseId", assignment.getString("courseId"),
                "assignmentId", assignment.getString("_id"), "date", System.currentTimeMillis(), "status", "under review", "message", "", "notes", "");
        server.table("assignmentSubmissions").put(submission);
        return submission;
    }
}
