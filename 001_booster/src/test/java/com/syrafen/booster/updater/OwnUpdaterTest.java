package com.syrafen.booster.updater;

/** Runs 002_booster's Updater tests against this part's own Updater, which comes first on its class path. */
public final class OwnUpdaterTest extends UpdaterTest {
}
