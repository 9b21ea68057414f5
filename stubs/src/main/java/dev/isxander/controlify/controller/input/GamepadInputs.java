// Stand-in for Controlify's gamepad input ids, for running the mod without the game.
package dev.isxander.controlify.controller.input;

import net.minecraft.class_2960;

public final class GamepadInputs {
    public static final class_2960 SOUTH_BUTTON = id("button/south");
    public static final class_2960 EAST_BUTTON = id("button/east");
    public static final class_2960 WEST_BUTTON = id("button/west");
    public static final class_2960 NORTH_BUTTON = id("button/north");
    public static final class_2960 LEFT_SHOULDER_BUTTON = id("button/left_shoulder");
    public static final class_2960 RIGHT_SHOULDER_BUTTON = id("button/right_shoulder");
    public static final class_2960 LEFT_STICK_BUTTON = id("button/left_stick");
    public static final class_2960 RIGHT_STICK_BUTTON = id("button/right_stick");
    public static final class_2960 BACK_BUTTON = id("button/back");
    public static final class_2960 START_BUTTON = id("button/start");
    public static final class_2960 DPAD_UP_BUTTON = id("button/dpad_up");
    public static final class_2960 DPAD_DOWN_BUTTON = id("button/dpad_down");
    public static final class_2960 DPAD_LEFT_BUTTON = id("button/dpad_left");
    public static final class_2960 DPAD_RIGHT_BUTTON = id("button/dpad_right");
    public static final class_2960 LEFT_TRIGGER_AXIS = id("axis/left_trigger");
    public static final class_2960 RIGHT_TRIGGER_AXIS = id("axis/right_trigger");
    public static final class_2960 LEFT_STICK_UP = id("axis/left_stick_up");
    public static final class_2960 LEFT_STICK_DOWN = id("axis/left_stick_down");
    public static final class_2960 LEFT_STICK_LEFT = id("axis/left_stick_left");
    public static final class_2960 LEFT_STICK_RIGHT = id("axis/left_stick_right");
    public static final class_2960 RIGHT_STICK_UP = id("axis/right_stick_up");
    public static final class_2960 RIGHT_STICK_DOWN = id("axis/right_stick_down");
    public static final class_2960 RIGHT_STICK_LEFT = id("axis/right_stick_left");
    public static final class_2960 RIGHT_STICK_RIGHT = id("axis/right_stick_right");

    private GamepadInputs() {}

    private static class_2960 id(String path) { return class_2960.method_60655("controlify", path); }
}
