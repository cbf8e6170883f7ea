package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.logging.LoggingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the settings commands; subclasses supply toJson and share these key names, so one name
 * is spelled the same in every command.
 */
public abstract class ConfigureUserSettings implements RobotCommand {
    private static final String TAG = "ConfigureUserSettings";

    static final String AVATAR = "avatar";
    /**
     * The persist flag uses the short key "s" beside the avatar index.
     */
    static final String AVATAR_PERSIST = "s";
    static final String COLOR = "color";
    static final String ANIM = "anim";
    static final String NAME = "name";

    /**
     * Not implemented for user settings commands; only logs a message.
     *
     * @param jsonObject
     *            the JSON object, ignored
     * @throws JSONException
     */
    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // Settings commands are only ever sent, so incoming JSON is ignored and no fields change.
        LoggingHelper.i(TAG, "This method is not implemented");
    }
}
