package com.quavora.z1.core.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stand-in for the platform's com.quavora.z1.core: picture codes. /verifycode?vcodekey= draws a
 * new code for that key as a PNG and logs it; checkValidCode checks it.
 */
@Controller
public class VerifyCodeUtil {

	private static final Logger logger = LoggerFactory.getLogger(VerifyCodeUtil.class);

	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Whether the code is the one drawn for the key, case aside; remove drops it afterwards.
	 */
	public static boolean checkValidCode(String vcodekey, String vcode, boolean remove) {
		String code = null == vcodekey ? null : remove ? codes.remove(vcodekey) : codes.get(vcodekey);
		return null != code && code.equalsIgnoreCase(vcode);
	}

	@RequestMapping("/verifycode")
	public void draw(@RequestParam("vcodekey") String vcodekey, HttpServletResponse response) throws Exception {
		String code = Integer.toString(random.nextInt(36 * 36 * 36 * 36), 36);
		codes.put(vcodekey, code);
		logger.info("图形验证码：vcodekey = {}, code = {}", vcodekey, code);
		BufferedImage image = new BufferedImage(90, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 90, 32);
		g.setColor(Color.BLUE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
		g.drawString(code, 10, 24);
		g.dispose();
		response.setContentType("image/png");
		ImageIO.write(image, "png", response.getOutputStream());
	}
}
