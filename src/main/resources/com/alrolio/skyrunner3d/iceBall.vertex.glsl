uniform mat4 u_mvp_matrix;
uniform vec3 u_light_dir;
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
varying float v_light;
void main() {
  gl_Position = u_mvp_matrix * a_position;
  v_texCoord = a_texCoord;
  // On the unit sphere the position is also the normal.
  v_light = 0.5 + 0.5 * max(dot(a_position.xyz, u_light_dir), 0.0);
}
