/*
 * Groups language entries into the set offered by each app build, each with two key strings. Array
 * order is significant: getDefault returns the first element, and QkLanguage lookups return the
 * first match in this order. DEFAULT carries no languages and no keys, so getDefault returns null
 * for it. The getters return the stored array and strings themselves.
 */
package se.brisatra.quizkampen.helpers;

public enum QkLanguageBundle
{
    /**
     * ENGLAND is first, so it is this bundle's default and also the first "en" match for
     * language-only lookups.
     */
    ENGLAND(new QkLanguage[]
        {
            QkLanguage.ENGLAND,
            QkLanguage.USA,
            QkLanguage.MEXICO,
            QkLanguage.CANADA,
            QkLanguage.AUSTRALIA,
            QkLanguage.BRAZIL,
            QkLanguage.FINLAND,
            QkLanguage.SOUTH_AFRICA,
            QkLanguage.ARGENTINA,
            QkLanguage.THAILAND,
            QkLanguage.VIETNAM,
            QkLanguage.TURKEY,
            QkLanguage.SINGAPORE
        },
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAj+V73QedxDT2rxFPVN5Y5Bwy5cDPWyOpWDPCXDHv9WoQGZPxY9sMwe2aXaxM04z1DwGhdziT4qi2vor1fX2Nfyga7vc+AQ6r2KufakI1pfxT9ET5UqjrSK971rfe2//1zYaHH4daPXNiGwjvxMV/m0oTCdbhcK6ZIIhFPd7x1duu34BZHSBee8dmobTmgUj3S5dLEXhugEd62sJQbuBeLtKmDYMnJnyBjqUk1UnuaE/uYlyoyN9rD9myi2sarT0gPpxdqBYvtFpg59WZmIrh6lyX2Oh41FjWGP8RlNooHPfIQ2yCkzrISd8NP9ILbJp4QuMnEAd9mPPnB7m0eNONKwIDAQAB",
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5MBxZj5Tj1tkZV+61kq+pN2cPwOvER7LO3xBfMaejDPXmaT9J54Os0RkPrbt4JdfsmMfUixgIhvIJUhVFpl752+ysZfkneejW5OkhjyHW1PBCcBfvVESGJX4SKiwVOkUTtRKXgYQKymUaQkun6HICUYJ/0UxVQ1Kb5dLcOmIDcgHJ6SRJ72nj6REv8ynNmSHwInxxw1WzeU5icjMKqcw3KlNX/udBrX3eRbOlpp16bJdkXqQqY/tnQSbrJ0lVg5b1LFfMClVIBVU/OP2nLcfhUZw/hqPKtdnGry4ExPUpdKy4UYseyN6/I57JscyInhfdbe75iYKcxLa1Slx6qxIfQIDAQAB"),

    /**
     * All three fields are null, so getLanguages returns null and getDefault returns null for
     * builds that resolve to this bundle.
     */
    DEFAULT(null, null, null),

    /**
     * USA comes first and is therefore the default, and the first "en" match, for this bundle.
     */
    PIXDUEL(new QkLanguage[]
        {
            QkLanguage.USA,
            QkLanguage.ENGLAND,
            QkLanguage.AUSTRALIA,
            QkLanguage.RUSSIA,
            QkLanguage.JAPAN
        },
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq/akINCfv+IImGcN6QY1OIYGXwMazyRqyd3XsJbrRigcBt8QZVX+iPyp23PvGV+nKCrS310Q2lbTVCKfOqQgGBZPNL6chiOViqtDEllM9bRu28Fdvn/LndzDVMNiis2sFTIBfmnV1K0dq4roKkMf7uWybOx94wZ7sQAeHCSUIHLihkqLRNjPgra8Cq/TjN6GUqeqnkwGMPjQfg+NMXyvKExh3ichUOku16HOZipt9mhFYKXvtsBSNRh4RmAVlrA2OzSpuR22YGsXBy3DWOPaeyMPPFIn2ZEGsBAmk+LI4mao2k5pX9AYA5fzW2/ZKOlCY8EBl7Xf8/p982GDzRRNwQIDAQAB",
        "MIIBIjANBgkqhkiG9w0TVAWFYYTJXT2XSHWCYmPXYLBHlKdpjAW2Y/dxe+hzxVTRDIrjtoBxuXSn0dHry4XI17Xgv7Tj4BMdySDeolMmMnIy0Ye7unZVGqX9OOwrS8SbmQoAlsnS9GSd3yNvrtosr/D3gQWTvOajysX5w/GbkZrNk3HI+mosDRLMDNSzlbtCNJbxitOq9RQpf2v+m/jvlBeaN0OOnCDQnGEvtu5xouRopaWlUyAHFNLLRZBJue1TeJEB1DarImqW60gNAnu71KnD31ReQu8ygM4ey2EeLLolFAALl+JLbrbkjYIWTRxMP+yvneUbk+I3St5OYIuG2b8GemcP6po/DoMXgDV3D2ZkR6XdFaUXeh8huTEQhhRS7zQTDQTG");

    /**
     * Null only for DEFAULT; lookups iterate this array in declaration order.
     */
    private QkLanguage[] languages;
    /**
     * Passed through unchanged by getPPubKey; null for DEFAULT.
     */
    private String pPubKey;
    /**
     * Passed through unchanged by getLPubKey; null for DEFAULT.
     */
    private String lPubKey;

    QkLanguageBundle(QkLanguage[] languages, String pPubKey, String lPubKey)
    {
        this.languages = languages;
        this.pPubKey = pPubKey;
        this.lPubKey = lPubKey;
    }

    public QkLanguage getDefault()
    {
        // Null when the array is null or empty; otherwise element 0.
        return languages != null && languages.length > 0 ? languages[0] : null;
    }

    public String getLPubKey()
    {
        return lPubKey;
    }

    public QkLanguage[] getLanguages()
    {
        return languages;
    }

    public String getPPubKey()
    {
        return pPubKey;
    }
}
