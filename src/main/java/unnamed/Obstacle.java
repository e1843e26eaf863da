/*
 * Holds a wall outline as a ring of points in the XZ plane, where wall i runs from points[i] to
 * points[(i+1) % count], and tests a ball against it. normals starts with every entry null, and
 * walls whose normal is still null are skipped. hitWall looks for a wall the ball is touching and
 * moving into, and sweepWall looks for a wall that a move between two points crosses. Both return
 * the nearest such wall's index or -1 and leave the contact point in cross.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Obstacle {

	// 壁の数と最後のインデックス 
	public int		 count;

	public int		 lastIndex;

	public Vector3D[] points;

	public Vector3D[] normals;

	/**
	 * 壁 
	 */
	public Obstacle(Vector3D[] walls)
	{
		this.points    = walls;
		this.count     = this.points.length;
		this.lastIndex = this.count - 2;
		
		this.normals   = new Vector3D[this.count];
	}

	/**
	 * 壁に打ちつけられているか？ 
	 */
	public final int hitWall(Vector3D from, Vector3D velocity, Vector3D cross)
	{
		int		  wallNo;
		int		  dist;
		int		  minDist;
		int		  min;
		int		  max;

		Vector3D     v = new Vector3D();
		Vector3D     n = new Vector3D();

		wallNo = -1;
		minDist = Integer.MAX_VALUE;
		
		Vector3D tmpCross = new Vector3D();
		
		for(int i = 0; i < this.count; i++)
		{
			if (this.normals[i] == null)
			{
				continue;
			}
			
			// A wall whose normal points along the velocity is skipped, so only a ball moving into
			// a wall can hit it.
			if(this.normals[i].innerProduct(velocity) > 0)
			{
				continue;
			}

			// 内積で求まった値を定数で補正 
			v.x = (from.x - this.points[i].x);
			v.y  = 0;
			v.z = (from.z - this.points[i].z);
			
			// innerProduct is the signed distance to the wall line times 4096, and n is that
			// distance carried back along the normal. dist is its squared length, so a ball 3
			// units out gives dist 9, and the test below means within 4 units.
			int innerProduct = Vector3D.innerProduct(this.normals[i], v);

			n.x = (innerProduct >> 12) * this.normals[i].x >> 12;
			n.z = (innerProduct >> 12) * this.normals[i].z >> 12;

			dist = n.x * n.x + n.z * n.z;
			n.y  = 0;
			
			if (Math.abs(dist) < 16)
			{
				// cross is the foot of the perpendicular on the wall line; it counts only if it
				// lies inside the box spanned by the wall's two endpoints.
				cross.set(from);
				cross.x -= n.x;
				cross.y  = 0;
				cross.z -= n.z;

				min = this.points[i].x;
				max = this.points[(i+1)%this.count].x;
				
				if(min > max)
				{
					min = this.points[(i+1)%this.count].x;
					max = this.points[i].x;
				}

				if (cross.x < min || cross.x > max)
				{
					continue;
				}

				min = this.points[i].z;
				max = this.points[(i+1)%this.count].z;

				if (min > max)
				{
					min = this.points[(i+1)%this.count].z;
					max = this.points[i].z;
				}

				if (cross.z < min || cross.z > max)
				{
					continue;
				}
				
				if (dist < minDist)
				{
					wallNo = i;
					minDist = dist;
					tmpCross.set(cross);
				}
			}
		}

		// When no wall qualifies, cross is left as the freshly built zero vector.
		cross.set(tmpCross);
		return wallNo;
	}

	/**
	 * 壁を描いている点との衝突判定その2
	 */
	public final int sweepWall(Vector3D from, Vector3D to, Vector3D cross)
	{
		int		  wallNo;
		int		  dist;
		int		  minDist;
		int		  f;
		int		  d0, d1;
		int		  min, max;

		Vector3D     v = new Vector3D();
		Vector3D     n = new Vector3D();

		wallNo = -1;
		minDist = Integer.MAX_VALUE;
		Vector3D tmpCross = new Vector3D();
		
		for(int i = 0; i < this.count; i++)
		{
			if (this.normals[i] == null)
			{
				continue;
			}

			v.x = to.x     - this.points[i].x;
			v.y  = 0;
			v.z = to.z - this.points[i].z;
			
			d0 = Vector3D.innerProduct(this.normals[i], v);

			v.x = from.x   - this.points[i].x;
			v.y  = 0;
			v.z = from.z - this.points[i].z;


			d1 = Vector3D.innerProduct(this.normals[i], v);

			// Opposite signs mean from and to lie on different sides of the wall line, so the move
			// crosses it.
			if((d0 < 0 && d1 >= 0) || (d0 >= 0 && d1 < 0))
			{
				// cross is the point on the wall line nearest to from, and the endpoint box checks
				// below limit it to the segment.
				f = d1 >> 12;
				n.x = (f * this.normals[i].x) >> 12;
				n.z = (f * this.normals[i].z) >> 12;

				dist = (n.x) * (n.x) +
								(n.z) * (n.z);
				cross.set(from);

				cross.x -= n.x;
				cross.y  = 0;
				cross.z -= n.z;

				min = Math.min(this.points[i].x, this.points[(i+1)%this.count].x);
				max = Math.max(this.points[i].x, this.points[(i+1)%this.count].x);

				if(cross.x < min || cross.x > max)
					continue;

				min = Math.min(this.points[i].z, this.points[(i+1)%this.count].z);
				max = Math.max(this.points[i].z, this.points[(i+1)%this.count].z);

				if(cross.z < min || cross.z > max)
					continue;

				if (dist < minDist)
				{
					wallNo = i;
					minDist = dist;
					tmpCross.set(cross);
				}
			}
		}
		
		cross.set(tmpCross);

		return wallNo;
	}
}
