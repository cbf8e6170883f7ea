/*
 * User-settings command that sends an avatar index and a persist flag; toJson writes the avatar
 * under "avatar" and the flag under "s".
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.constants.RobotAvatar;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRobotAvatar extends ConfigureUserSettings {

    private RobotAvatar avatarIdx;
    private boolean toPersist;


    public SetRobotAvatar() {
        this(RobotAvatar.UNKNOWN, false);
    }

    public SetRobotAvatar(final RobotAvatar avatarIdx, final boolean toPersist) {
        this.avatarIdx = avatarIdx;
        this.toPersist = toPersist;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The avatar is sent as its enum ordinal, so the value depends on the declaration order of
        // RobotAvatar.
        jsonObject.put(AVATAR, avatarIdx.ordinal());
        jsonObject.put(AVATAR_PERSIST, toPersist);
        return jsonObject;
    }
}
