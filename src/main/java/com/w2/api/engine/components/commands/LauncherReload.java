/*
 * Holds a launcher reload direction, LEFT by default, and exchanges it with JSON under "dir" as
 * the enum's integer value.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherReload implements RobotCommand {
    private static final String TAG = "LauncherReload";
    private static final String kDirection = "dir";
    private ReloadDirection _direction = ReloadDirection.LEFT;

    /**
     * The wire codes are 1 and 2 from value, not the ordinals 0 and 1.
     */
    public enum ReloadDirection {
        LEFT(1),
        RIGHT(2);
        
        private final int value;

        public int getValue() {
            return this.value;
        }

        private ReloadDirection(int value) {
            this.value = value;
        }
    }

    public LauncherReload() throws APIException {
    }

    public LauncherReload(ReloadDirection direction) {
        this._direction = direction;
    }

    public ReloadDirection getDirection() {
        return this._direction;
    }

    public void setDirection(ReloadDirection pDirection) {
        this._direction = pDirection;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(kDirection, this._direction.getValue());
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            ReloadDirection direction = ReloadDirection.LEFT;
            // Only the code 2 selects RIGHT; a missing key or any other number, such as 1 or 7,
            // gives LEFT.
            if (json.has(kDirection) && json.getInt(kDirection) == ReloadDirection.RIGHT.getValue()) {
                direction = ReloadDirection.RIGHT;
            }
            setDirection(direction);
        }
    }
}
