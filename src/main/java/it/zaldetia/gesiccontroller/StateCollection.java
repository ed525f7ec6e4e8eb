/*
 * Bit flags for mode, noise, motion and box states, meant to be combined and tested in one int;
 * ERROR sets all low 16 bits.
 */
package it.zaldetia.gesiccontroller;

public interface StateCollection {
    int MODE_NORMAL = 1 << 8,
        MODE_SILENCED = 1 << 9,
        NOISY = 1,
        NOISELESS = 1 << 1,
        MOTIONLESS = 1 << 4,
        WALK = MOTIONLESS | 1 << 5,
        CAR = 1 << 5,
        RUN = 1 << 6,
        BOXED = 1 << 12,
        UNBOXED = 1 << 13,
        ERROR = (1 << 16) - 1,
        UN_NOISY = 241,
        UN_ML_CAR = 3856,
        UN_WALK_RUN = 3888,
        UN_CAR_WALK = 3872;
}
