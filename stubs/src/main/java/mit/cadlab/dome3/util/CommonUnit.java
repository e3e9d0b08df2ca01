package mit.cadlab.dome3.util;

/**
 * Stand-in for the DOME runtime's unit data: a small table of common units, one a line as
 * "category, name, description, factor to its base unit, base dimension".
 */
public class CommonUnit {
    public static final String DATA =
        "length,m,meter,1,m\n" +
        "length,cm,centimeter,0.01,m\n" +
        "length,mm,millimeter,0.001,m\n" +
        "length,km,kilometer,1000,m\n" +
        "length,[in_i],inch,0.0254,m\n" +
        "length,[ft_i],foot,0.3048,m\n" +
        "area,m2,square meter,1,m2\n" +
        "area,cm2,square centimeter,0.0001,m2\n" +
        "area,mm2,square millimeter,0.000001,m2\n" +
        "volume,m3,cubic meter,1,m3\n" +
        "volume,L,liter,0.001,m3\n" +
        "mass,kg,kilogram,1,kg\n" +
        "mass,g,gram,0.001,kg\n" +
        "mass,[lb_av],pound,0.45359237,kg\n" +
        "time,s,second,1,s\n" +
        "time,min,minute,60,s\n" +
        "time,h,hour,3600,s\n" +
        "force,N,newton,1,N\n" +
        "force,kN,kilonewton,1000,N\n" +
        "pressure,Pa,pascal,1,Pa\n" +
        "pressure,kPa,kilopascal,1000,Pa\n" +
        "pressure,MPa,megapascal,1000000,Pa\n" +
        "pressure,bar,bar,100000,Pa\n" +
        "energy,J,joule,1,J\n" +
        "energy,kJ,kilojoule,1000,J\n" +
        "power,W,watt,1,W\n" +
        "power,kW,kilowatt,1000,W\n" +
        "dimensionless,1,no unit,1,1\n";
}
