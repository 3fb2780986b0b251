uniform mat4 u_vp_matrix;
uniform mat4 u_m_matrix;
uniform vec3 u_camera_position;
attribute vec4 a_position;
attribute vec3 a_color;
varying vec3 v_color;
varying float v_fog;
void main() {
  vec4 position = u_m_matrix * a_position;
  gl_Position = u_vp_matrix * position;
  v_color = a_color;
  v_fog = clamp(distance(position.xyz, u_camera_position) / 110.0, 0.0, 1.0);
}
