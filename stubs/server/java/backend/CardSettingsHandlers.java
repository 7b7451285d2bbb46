package backend;

/** The stand-in's handlers for one part of the app; see StandInServer. */
class CardSettingsHandlers {

    static void register(final StandInServer s) {
    }
}
