/*
 * Keeps one shared image captcha service for the application, built lazily on the first request
 * with an in-memory hash map store and the custom image engine.
 */
package eu.lordedor.serena.application.captcha;

import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;

public class CaptchaServiceSingleton {	
    
    
    private static ImageCaptchaService instance = null;

    /**
     * Initialize with default setting
     * */
    private static void initInstance(){
        instance =  new DefaultManageableImageCaptchaService(
                new FastHashMapCaptchaStore() ,
                new CustomImageCaptchaEngine(),
                180,
                100000,
                75000);
    }

    /** Access to ImageCaptchaService */
    public static synchronized ImageCaptchaService getInstance() {
        // The check and the creation both run under the class lock, so concurrent first callers
        // still end up with a single service.
        if (instance == null) {
            initInstance();
        }
        return instance;
    }
}
