/*
 * User-settings command that pairs a personality animation index with a colour index. toJson sends
 * the colour as its enum ordinal under "color" and the animation through ordinalForRobot under
 * "anim".
 */
package com.w2.impl.engine.component.commands;

import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRobotPersonalityAnimAndColor extends ConfigureUserSettings {

    private RobotPersonalityAnimationIndex animIdx;
    private RobotPersonalityColorIndex colorIdx;

    public SetRobotPersonalityAnimAndColor() {
        this(RobotPersonalityAnimationIndex.NONE, RobotPersonalityColorIndex.NONE);
    }

    public SetRobotPersonalityAnimAndColor(final RobotPersonalityAnimationIndex animIdx,
                                           final RobotPersonalityColorIndex colorIdx) {
        // Null arguments are replaced by NONE, so toJson can call methods on both fields without a
        // null check.
        if (animIdx == null) {
            this.animIdx = RobotPersonalityAnimationIndex.NONE;
        } else {
            this.animIdx = animIdx;
        }
        if (colorIdx == null) {
            this.colorIdx = RobotPersonalityColorIndex.NONE;
        } else {
            this.colorIdx = colorIdx;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(COLOR, colorIdx.ordinal());
        // The animation is sent through ordinalForRobot rather than ordinal, so the number sent is
        // whatever that method returns, not necessarily the enum's declaration position.
        jsonObject.put(ANIM, animIdx.ordinalForRobot());
        return jsonObject;
    }
}
