/*
 * Gives a Model's name for display, or null when the model is null.
 */
package sse.ngts.common.model;

/**
 *    为Model提供工具类
 */
public class ModelUtil {
	public static String getModelDisplayName(Model model){
		if(model == null){
			return null;
		}
		return model.getName();
	}
}
