/*
 * Keeps a camera for the MascotCapsule renderer as a position, a unit view direction and an up
 * vector, and update turns them into the view matrix through lookAt. Callers can aim the camera,
 * orbit it about a point around the Y axis, or lock it on a target. It can also blend between two
 * states with interpolate, which needs setFromTo or snapshotState and then setEndState first.
 * Angles use Util3D's scale of 4096 per turn, and unit vectors have length 4096. save and load
 * write and read its state in a fixed order.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Camera {

	private Vector3D	 position;
	
	private Vector3D	 startPos;
	
	private Vector3D	 endPos;
	
	private Vector3D	 startDir;
	
	private Vector3D	 endDir;
	
	/**
	 * Scratch transform reused by rotateAround.
	 */
	private AffineTrans	 rotation;
	
	// 動き作成用 
	private int		 pitch;
	
	private int		 yaw;
	
	/**
	 * Distance to advance along direction on the next update, which sets it back to zero
	 * afterwards.
	 */
	private int		 moveStep;
	
	// 視線行列(カメラ行列) 
	public AffineTrans	 view;
	
	// 視線方向
	public Vector3D	 direction;
	
	// カメラの向きを示す単位ベクトル 
	public Vector3D	 upVector;
	
	/**
	 * Scratch vector for the cross products in modes 5 and 6.
	 */
	private Vector3D	 crossBuf;

	/**
	 * Holds direction.y while modes 5 and 6 flatten the direction to derive the up vector.
	 */
	private int savedY;
	
	// アプリケーションから設定するモード
	private int		 mode;

	// コンストラクタ用ワーク 
	public int cosPitch;

	public boolean hasTarget;
	/**
	 * Held by reference, so moving the vector passed to setTarget moves the target without another
	 * call.
	 */
	private Vector3D targetPos;

	static
	{
		new Vector3D(0, 1, 0);
	}

	/**
	 * コンストラクタ
	 */
	public Camera()
	{
		// 4096 is one unit at this fixed-point scale, so this points straight up.
		this.upVector		= new Vector3D(0, 4096, 0);
		this.crossBuf		= new Vector3D();

		this.position	    = new Vector3D();
		this.startPos	        = new Vector3D();
		this.endPos		= new Vector3D();
		this.startDir        = new Vector3D();
		this.endDir	        = new Vector3D();
		this.rotation	    = new AffineTrans();
		
		this.position.set(-50,120,-100);
		
		this.pitch = (-300);
		this.yaw   = 0;
		
		this.view = new AffineTrans();
		this.view.setIdentity();
		
		this.direction = new Vector3D();
		// Util3D angles use 4096 per turn, so -300 tilts the view down about 26 degrees; the
		// sin/cos products are shifted down by 12 and normalised by unit() afterwards.
		this.cosPitch = Util3D.cos(pitch);
		
		this.direction.set(
          (this.cosPitch * Util3D.sin(yaw)) >> 12,
          Util3D.sin(pitch), 
          (this.cosPitch * Util3D.cos(yaw)) >> 12
				);
		this.direction.unit();
		this.hasTarget = false;
		this.mode = 0;
		
	}

	/**
	 * 指定位置に移動します。（カメラ原点からの絶対位置） 
	 */
	public final void setPosition(Vector3D setPos)
	{
		this.position.x = setPos.x;
		this.position.y  = setPos.y;
		this.position.z = setPos.z;
	}

	/**
	 * カメラの位置Xを返します
	 */
	public final int getX()
	{
		return this.position.x;
	}

	/**
	 * カメラの位置Zを返します
	 */
	public final int getZ()
	{
		return this.position.z;
	}
	
	/**
	 * null switches tracking off; the old targetPos reference stays but is ignored.
	 */
	public final void setTarget(Vector3D setPos)
	{
		if (setPos == null)
		{
			this.hasTarget = false;
			return;
		}
		
		this.hasTarget = true;
		this.targetPos = setPos;
	}
	
	/**
	 * カメラから指定位置への方向を視線方向に設定します 
	 */
	public final void aimAt(Vector3D setPos)
	{
		this.direction.set(
				setPos.x - this.position.x,
				setPos.y  - this.position.y,
				setPos.z - this.position.z
				);
		this.direction.unit();
	}

	/**
	 * setPosに指定される値とカメラ原点の座標の差分が在る場合、指定位置に一度移動してから、Y軸上を回転して、その差分を足す。 
	 */
	public final void rotateAround(int angle, Vector3D pos)
	{
		if(angle == 0)
		{
			return;
		}

		// Orbits by shifting the position so that pos becomes the origin, rotating about Y and
		// shifting back. The direction turns by the same rotation, so the camera keeps its heading
		// relative to pos; angle 1024 is a quarter turn.
		this.rotation.setIdentity();
		this.rotation.rotationY(angle);
		
		this.position.x -= pos.x;
		this.position.y  -= pos.y;
		this.position.z -= pos.z;
		
		Vector3D v = this.rotation.transform(this.position);
		
		this.position.x = pos.x + v.x;
		this.position.y  = pos.y  + v.y;
		this.position.z = pos.z + v.z;
		
		this.direction = this.rotation.transform(this.direction);
	}

	/**
	 * ベクトルからベクトルへ。
	 */
	public final void setFromTo(Vector3D pos, Vector3D lookAt)
	{
		this.startPos.set(pos);
		this.startDir.set(
			lookAt.x - this.startPos.x,
			lookAt.y  - this.startPos.y,
			lookAt.z - this.startPos.z
			);
		this.startDir.unit();
	}

	/**
	 * 現在のポジション情報を保持 
	 */
	public final void snapshotState()
	{
		this.startPos.set(this.position);
		this.startDir.set(this.direction);
	}

	/**
	 * 終了位置・終了ベクトルの設定 
	 */
	public final void setEndState(Vector3D pos, Vector3D lookAt)
	{
		if(pos == null)
		{
			pos = this.position;
		}
		
		this.endPos.set(pos);
		this.endDir.set(
				lookAt.x - this.endPos.x,
				lookAt.y  - this.endPos.y,
				lookAt.z - this.endPos.z
				);
		this.endDir.unit();
	}

	/**
	 * 座標を補間 
	 */
	public final void interpolate(float t)
	{
		// A t of exactly 1 copies the end state, so the move ends exactly on it rather than on
		// lerp's truncated values.
		if(t == 1.0f)
		{
			this.position.set(this.endPos);
			this.direction.set(this.endDir);
			
			return;
		}
		
		// startPos and startDir hold the start state set by setFromTo or snapshotState; endPos and
		// endDir are the end state. Example: 0 to 100 with t 0.25 gives 25.
		lerp(this.position, this.startPos, this.endPos, t);
		lerp(this.direction, this.startDir, this.endDir, t);
	}

	/**
	 * Vector3Dの補間
	 */
	public static void lerp(Vector3D v, Vector3D s, Vector3D e, float t)
	{
		// Each product is truncated toward zero; for example, s 0, e 10 and t 0.33 give 3.
		v.x = s.x + ((int)((e.x - s.x) * t));
		v.y  = s.y  + ((int)((e.y  - s.y)  * t));
		v.z = s.z + ((int)((e.z - s.z) * t));
	}

	/**
	 * カメラタイプの設定 
	 */
	public final void setUpMode(int mode0)
	{
		// Modes 0 and 3 set a fixed up vector here, modes 5 and 6 derive theirs in update, and any
		// other value leaves the vector unchanged.
		this.mode = mode0;

		switch(this.mode)
		{
		default: break;
		case 0:
			// upベクトル設定
			this.upVector.set(0, 4096, 0);
			break;
		case 3:
			// 逆向きのupベクトル設定
			this.upVector.set(0, -4096, 0);
			break;
		}

	}

	/**
	 * 視線ベクトルをセット+upVectoｒの取得 
	 */
	public final void update()
	{
		// Target tracking runs first, so the move below follows the freshly aimed direction.
		if (this.hasTarget)
		{
			this.direction.set(
					this.targetPos.x - this.position.x,
					this.targetPos.y  - this.position.y,
					this.targetPos.z - this.position.z
			);
			this.direction.unit();
		}
		
		// Both branches move by moveStep * direction / 4096; large steps are shifted before the
		// multiply to keep the product small. For example, 8192 along x = 4096 gives 2 * 4096 =
		// 8192, and 2048 gives (2048 * 4096) >> 12 = 2048.
		if(this.moveStep >= 4096)
		{
			this.moveStep >>= 12;
			this.position.x += this.moveStep * this.direction.x;
			this.position.y  += this.moveStep * this.direction.y;
			this.position.z += this.moveStep * this.direction.z;
		}else
		{
			this.position.x += (this.moveStep * this.direction.x) >> 12;
			this.position.y  += (this.moveStep * this.direction.y)  >> 12;
			this.position.z += (this.moveStep * this.direction.z) >> 12;
		}

		switch(this.mode)
		{
		case 0:
		case 3:
			this.view.lookAt(this.position, this.direction, this.upVector);
			break;
		case 5:
		case 6:
			// Chooses a hint on the horizontal axis perpendicular to the stronger horizontal
			// component of the heading; a heading mostly along +x gives (0, 0, 1), and mode 6
			// flips the hint.
			if (Math.abs(this.direction.x) > Math.abs(this.direction.z))
			{
				if (this.direction.x > 0)
				{
				this.upVector.set(0, 0, 1);
				}
				else
				{
					this.upVector.set(0, 0, -1);
				}
				
			}
			else
			{
				if (this.direction.z > 0)
				{
					this.upVector.set(-1, 0, 0);
				}
				else
				{
					this.upVector.set(1, 0, 0);
				}
			}
			
			if (this.mode == 6)
			{
				this.upVector.x = -this.upVector.x;
				this.upVector.y = -this.upVector.y;
				this.upVector.z = -this.upVector.z;
			}

			// direction.y is zeroed so that the cross products below use the flat heading, then
			// restored before lookAt.
			savedY = this.direction.y;

			this.direction.y = 0;
			
			this.upVector.unit();
			
			// Crossing the hint with the heading gives a side vector, and crossing the heading
			// with that side vector gives an up vector perpendicular to the heading.
			crossBuf.set(this.upVector);
			crossBuf.outerProduct(this.direction);
			crossBuf.unit();

			this.upVector.set(this.direction);
			this.upVector.outerProduct(this.crossBuf);
			this.upVector.unit();

			this.direction.y = savedY;
			this.view.lookAt(this.position, this.direction, this.upVector);
			break;
		default:
			break;
		}
		this.moveStep = 0;
		
	}
	
  /**
   * Writes eight values in the exact order that load reads them, so the two methods must change
   * together.
   */
  public final void save(DataOutputStream out) throws IOException
  {
    out.writeInt(this.position.x);
    out.writeInt(this.position.y);
    out.writeInt(this.position.z);
    out.writeInt(this.moveStep);
    out.writeInt(this.pitch);
    out.writeInt(this.yaw);
    out.writeBoolean(this.hasTarget);
    out.writeInt(this.mode);
  }

  /**
   * Direction, up vector and view are not part of the stream; they are rebuilt from the next aim
   * or update.
   */
  public final void load(DataInputStream in) throws IOException
  {
    this.position.x = in.readInt();
    this.position.y = in.readInt();
    this.position.z = in.readInt();
    this.moveStep   = in.readInt();
    this.pitch      = in.readInt();
    this.yaw        = in.readInt();
    this.hasTarget  = in.readBoolean();
    // モードは読み飛ばす
    in.readInt();
  }

}
