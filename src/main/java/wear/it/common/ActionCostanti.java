/*
 * Holds one shared action-name constant, MANUAL_ALARM, whose value equals its name.
 */
package wear.it.common;

public class ActionCostanti {
    public static final String MANUAL_ALARM = "MANUAL_ALARM";

}
