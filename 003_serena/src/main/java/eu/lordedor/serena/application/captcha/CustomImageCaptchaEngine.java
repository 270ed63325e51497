package eu.lordedor.serena.application.captcha;

import com.octo.captcha.engine.image.gimpy.DoubleRandomListGimpyEngine;

/**
 * Motore dei captcha a immagine usato da CaptchaServiceSingleton.
 */
public class CustomImageCaptchaEngine extends DoubleRandomListGimpyEngine {
}
