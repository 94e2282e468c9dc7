/*
 * Configuration command kinds that command classes pass to their superclass constructor.
 * copyValues returns a fresh array, and fromName throws IllegalArgumentException for an unknown
 * name.
 */
package jalvelix;

public enum ConfigCommandType
{
    CfgAppKeyToNode,        
    CfgAppKeyToModel,       
    CfgCfmSercure,          
    CfgSetHubAddr,          
    CfgNwkTransmittion,     
    CfgNwkTTl,              
    CfgSubcribeStatus,      
    CfgSubcribe,            
    CfgUnsubcribe,          
    CfgGetSubcribe;


    public static ConfigCommandType[] copyValues()
    {
        return values().clone();
    }

    public static ConfigCommandType fromName(String value)
    {
        return Enum.valueOf(ConfigCommandType.class, value);
    }
}
