/*
 * UserAccessRights throws this when a membership is missing or too low; @ResponseStatus turns it
 * into 403 Forbidden.
 */
package access.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class UserRestrictionException extends RuntimeException {

    public UserRestrictionException(String message) {
        super(message);
    }
}
