package obvatia.bl.session;

/** Gives the sound configurations of the server. */
public interface IAppServerSoundConfig {
}
