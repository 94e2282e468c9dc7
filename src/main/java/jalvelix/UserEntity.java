/*
 * Empty subtype of BaseEntity that adds no fields or behavior of its own.
 */
package jalvelix;

public class UserEntity extends BaseEntity {
}
