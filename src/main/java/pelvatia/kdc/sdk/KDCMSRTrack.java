/*
 * Wraps the track-selection byte array without copying it. EnableTrack edits the array in place
 * and GetTracks returns that same array, so an edited object sends the changed bytes.
 */
package pelvatia.kdc.sdk;

/**
 * MSR track selection: one byte per track, indexed by {@link KDCConstants.MSRTrack} ordinal,
 * non-zero when the track is read. Get one with KDCReader.GetMSRTrackSelection, change it and
 * pass it to KDCReader.SetMSRTrackSelection.
 */
public class KDCMSRTrack {

	private final byte[] tracks;

	/**
	 * tracks is the "GnMTG" reply; a null reply selects no track.
	 */
	KDCMSRTrack(byte[] tracks) {
		// The fallback holds one zero byte per track, so every track reads as disabled.
		this.tracks = (tracks != null) ? tracks : new byte[KDCConstants.MSRTrack.values().length];
	}

	public boolean IsTrackEnabled(KDCConstants.MSRTrack track) {
		return tracks[track.ordinal()] != 0;
	}

	public void EnableTrack(KDCConstants.MSRTrack track, boolean enable) {
		tracks[track.ordinal()] = (byte) (enable ? 1 : 0);
	}

	byte[] GetTracks() {
		return tracks;
	}
}
