#ifdef GL_ES
precision mediump float;
#endif
varying vec3 v_color;
varying float v_fog;
void main() {
  gl_FragColor = vec4(mix(v_color, vec3(0.62, 0.7, 0.78), v_fog), 1.0);
}
