/*
 * Lists feature flags with fixed numeric ids 1 to 10; getById scans values() in order and returns
 * null for any id without a match, such as 0 or 11.
 */
package mivoro.onsight.services;

public enum AppFeatures
{
    ProductSpecifications(1),
    ProductCustomFields(2),
    Forms(3),
    IntegrationConnector(4),
    ExternalApiAccess(5),
    ProductPacks(6),
    ProductIcons(7),
    AssociatedAndAlternativeProducts(8),
    HidePricesOnDevice(9),
    CustomerCheckIn(10);

    private int id;

    AppFeatures(int id)
    {

        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public static AppFeatures getById(int id)
    {
        for (AppFeatures appfeature : values())
        {
            if (appfeature.getId() == id)
            {
                return appfeature;
            }
        }
        return null;
    }
}
