package com.example.vibranium;

import org.json.JSONObject;

/**
 * Turns a page message {name, value} (see WebScripts.HANDLERS) into an Action for
 * MainActivity.handleBridge, or null when it is ignored. The value shapes:
 * <ul>
 * <li>tapFeedback: any value (ignored)</li>
 * <li>vibVideoFullscreen: a boolean, true while a video is fullscreen</li>
 * <li>vibLoadingState: {"loading": boolean, "label": string, optional}</li>
 * <li>atomQuiz: a boolean, true while a quiz runs</li>
 * <li>atomStudentName: a string, the student's first name</li>
 * <li>atomSaveQuizImage: {"requestId": string, "dataUrl": string, "fileName": string, optional}</li>
 * <li>atomAuth: {"action": "social", "provider": "google" | "apple"}, or
 * {"action": "save", "username": string, "password": string}, {"action": "clear"},
 * {"action": "request"}</li>
 * </ul>
 * The embed players reach only tapFeedback and vibVideoFullscreen; every other name needs an
 * internal origin, and atomAuth also the main frame. vibDiagnostics is ignored.
 */
final class BridgeRouter {
    private BridgeRouter() {}

    static final class Action {
        final String type;
        String text = "";
        boolean flag;
        String requestId, dataUrl, fileName, op, username, password;

        private Action(String type) {
            this.type = type;
        }
    }

    static Action route(String name, Object value, boolean internal, boolean embed, boolean mainFrame) {
        if (name == null || !internal && !embed) return null;
        if (name.equals("tapFeedback")) return new Action("tap");
        if (name.equals("vibVideoFullscreen")) return flag("videoFullscreen", value);
        if (!internal) return null;
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
        switch (name) {
            case "atomQuiz":
                return flag("quizState", value);
            case "atomStudentName":
                if (!(value instanceof String)) return null;
                Action student = new Action("studentName");
                student.text = (String) value;
                return student;
            case "vibLoadingState":
                if (object == null) return null;
                Action loading = flag("loadingState", object.opt("loading"));
                if (loading != null && string(object, "label") != null) loading.text = string(object, "label");
                return loading;
            case "atomSaveQuizImage":
                if (object == null) return null;
                Action save = new Action("saveQuizImage");
                save.requestId = string(object, "requestId");
                save.dataUrl = string(object, "dataUrl");
                save.fileName = string(object, "fileName");
                return save;
            case "atomAuth":
                return object == null || !mainFrame ? null : auth(object);
            default:
                return null;
        }
    }

    private static Action auth(JSONObject object) {
        String action = string(object, "action");
        if ("social".equals(action)) {
            String provider = string(object, "provider");
            if (!"google".equals(provider) && !"apple".equals(provider)) return null;
            Action social = new Action("socialLogin");
            social.text = provider;
            return social;
        }
        if ("save".equals(action) && (string(object, "username") == null || string(object, "password") == null))
            return null;
        if (!"save".equals(action) && !"clear".equals(action) && !"request".equals(action)) return null;
        Action credentials = new Action("credentials");
        credentials.op = action;
        credentials.username = string(object, "username");
        credentials.password = string(object, "password");
        return credentials;
    }

    private static Action flag(String type, Object value) {
        if (!(value instanceof Boolean)) return null;
        Action action = new Action(type);
        action.flag = (Boolean) value;
        return action;
    }

    /** The value under key when it is a string, else null. */
    private static String string(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : null;
    }
}
