/*
 * Answers the three credential calls with new, empty response objects and ignores the request.
 * Nothing is sent or stored, so the declared ServerArchipelException and SendEmailException are
 * never thrown here.
 */
package obvatia.bl.garment;

import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.SendEmailException;

import org.springframework.stereotype.Service;

/**
 * STAND-IN for the My Uniform Account credential reset (a sign-in service, not rebuilt): the request
 * and response DTOs carry no fields, so each call only answers with an empty response.
 */
@Service
public class MUAResetCredentialsService {

	/**
	 * Sends no mail; the response is built fresh and is the same for any request, including null.
	 */
	public MUABasicResponseDTO forgotPassword(ForgotPasswordRequestDTO request) throws ServerArchipelException, SendEmailException {
		return new MUABasicResponseDTO();
	}

	/**
	 * Each call gets a new response object, so a caller may change it without affecting other
	 * callers.
	 */
	public PasswordComplexityResponseDTO getPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
		return new PasswordComplexityResponseDTO();
	}

	/**
	 * The new password in the request is neither checked nor stored, and the response says nothing
	 * about success.
	 */
	public MUABasicResponseDTO saveNewPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
		return new MUABasicResponseDTO();
	}
}
