/*
 * Names the converter class that stores a field as a string column and reads it back.
 */
package rogo.iot.module.platform.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DaoFieldConverter {
    Class<? extends DaoColumnConverter> value();
}
