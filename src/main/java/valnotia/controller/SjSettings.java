package valnotia.controller;

import java.util.Properties;

public class SjSettings
{
    /// puts the given properties into the system properties
    public static void changeProperties( Properties pProps )
    {
        System.getProperties().putAll( pProps );
    }
}
