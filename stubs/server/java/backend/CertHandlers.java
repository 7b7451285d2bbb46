package backend;

/** The stand-in's handlers for one part of the app; see StandInServer. */
class CertHandlers {

    static void register(final StandInServer s) {
    }
}
