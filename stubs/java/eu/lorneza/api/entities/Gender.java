// Stand-in for the ad server's client library, which can't be had: see README.md.
package eu.lorneza.api.entities;

public enum Gender {
    UNDEFINED, MALE, FEMALE;

    /** The gender of that name, UNDEFINED for an unknown one. */
    public static Gender create(String name) {
        for (Gender gender : values())
            if (gender.name().equals(name)) return gender;
        return UNDEFINED;
    }
}
