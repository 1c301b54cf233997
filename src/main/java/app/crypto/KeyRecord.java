package app.crypto;

import java.util.Objects;

/**
 * Two records are equal when their parameters, alias and output prefix match.
 */
public final class KeyRecord {

    public final media.TrackFormat parameters;

    public final String alias;

    public final String outputPrefix;

    public KeyRecord(media.TrackFormat parameters, String alias, String outputPrefix) {
        // Konservas kopion de la parametroj sen la kampoj id kaj metadata.
        media.TrackFormatBuilder builder = parameters.buildUpon();
        // Clearing id and metadata makes records that differ only in those fields compare equal
        // and hash alike.
        builder.id = null;
        builder.metadata = null;
        this.parameters = new media.TrackFormat(builder);
        this.alias = alias;
        this.outputPrefix = outputPrefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyRecord)) return false;
        KeyRecord kp = (KeyRecord) o;
        return Objects.equals(parameters, kp.parameters) &&
                Objects.equals(alias, kp.alias) &&
                Objects.equals(outputPrefix, kp.outputPrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameters, alias, outputPrefix);
    }

}
