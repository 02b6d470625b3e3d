package com.velsaza.foxplayer;

// Dev mode flag; single place to gate dev features.
final class BuildConfigFlag { static final boolean DEV = false; }
