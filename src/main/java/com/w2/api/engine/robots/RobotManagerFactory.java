package com.w2.api.engine.robots;

import android.content.Context;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.impl.engine.robots.RobotManagerImpl;

/**
 * The RobotManagerFactory is how to get access to a RobotManager in your code.
 * <p>
 * Once created with {@link #getRobotManager(Context)}, the RobotManager can be retrieved with {@link #getInstance()}
 * without passing a context.
 * <p>
 * {@link #getRobotManager(Context)} takes a context as an argument, but only its application context is used.
 * 
 * @see RobotManager
 */
public class RobotManagerFactory {

    /**
     * Both fields are set only once, by the first successful call, and later calls keep the first
     * application context.
     */
    private static Context APP_CONTEXT;
    private static RobotManager INSTANCE;

    /**
     * Creates (or reuses) the RobotManager object. If the object already exists it's enough to use the
     * {@link #getInstance()} method to retrieve it, without the Context.
     * @see #getInstance()
     * @param context a non-null Context whose application context is used
     * @return RobotManager object
     * @throws APIException Exceptions thrown by the API
     */
    public static synchronized RobotManager getRobotManager(Context context) throws APIException {
        // A null context throws IllegalArgumentException, an unchecked exception, rather than
        // APIException.
        if (context == null) {
            throw new IllegalArgumentException(
                    "Context cannot be null! You must supply a valid Context when getting a RobotManager");
        }

        // Only the application context is kept, so the manager does not hold a reference to the
        // Activity or Service that was passed in.
        Context applicationContext = context.getApplicationContext();
        if (INSTANCE == null) {
            INSTANCE = new RobotManagerImpl(applicationContext);
        }
        if (APP_CONTEXT == null) {
            APP_CONTEXT = applicationContext;
        }
        return INSTANCE;
    }

    /**
     * Returns the RobotManager object. If the object hasn't been created yet, then null is returned.
     * @see #getRobotManager(Context)
     * @return RobotManager object
     * @throws APIException Exceptions thrown by the API
     */
    public static synchronized RobotManager getInstance() throws APIException {
        // This returns null until getRobotManager has been called at least once.
        return INSTANCE;
    }
}
