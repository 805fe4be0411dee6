/*
 * Creates a GL surface whose renderer writes the GPU's renderer, vendor and version strings into
 * the static strMessage when the surface is created; PhoneMessage reads that field.
 */
package alterio.phone.message;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 此类为获取显示器的信息
 */

public class PhoneGLSurfaceView extends GLSurfaceView {
	PhoneRender mRenderer;
	
	public static String strMessage="";//记录消息
	  
	public PhoneGLSurfaceView(Context context) {
		super(context);
		getHolder().setFormat(PixelFormat.RGB_565);  
		
		mRenderer = new PhoneRender();
		setRenderer(mRenderer);
	}
	
	class PhoneRender implements GLSurfaceView.Renderer {	
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			//显示器的信息
			if(!strMessage.contains("GPU信息")){
				strMessage+="GPU信息：\n"
			    +"\t渲染器："+gl.glGetString(GL10.GL_RENDERER)+"\n"
				+"\t供应商："+gl.glGetString(GL10.GL_VENDOR)+"\n"
				+"\t版本："+gl.glGetString(GL10.GL_VERSION);
			}
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
		}

		public void onDrawFrame(GL10 gl) {
		}	
	}
}
