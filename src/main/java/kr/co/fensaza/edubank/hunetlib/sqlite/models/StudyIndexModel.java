/*
 * Mutable record mixing public fields with four private ones reached through getters and setters.
 * Public ints and longs start at zero and public strings at an empty string. duration_sec and
 * file_size are long while the other counters are int. Nothing in the class ties fields together,
 * so each value is exactly what the caller last assigned.
 */
package kr.co.fensaza.edubank.hunetlib.sqlite.models;

public class StudyIndexModel {

	public int take_course_seq = 0;			//과정순번
	public String chapter_no = "";			//차시번호
	public int index_no = 0;				//색인번호
	public String index_nm = "";			//색인명
	public int max_mark_sec = 0;      	    //최대 표시 시간 값
	public int max_view_sec = 0;			//최대 시청 시간 값
	public int view_index = 0;                 //시청 횟수
	public int study_sec = 0;       		//학습시간
	public int last_view_sec = 0;			//마지막 시청시간

	public String full_path = "";			//동영상 링크 경로
	public String external_memory = "";		//외부 저장소 사용 여부
	public int frame_no = 0;			//동영상 중요색인 이미지 정보
	public String user_id = "";

	public String pass_yn = "";

	public String download_complete = "";
	public int download_view_index = 0;
	public String week_start_date = "";
	public String week_end_date = "";
	public String chapter_nm = "";
	public int download_completed = 0;
	public String download_date = "";
	public long duration_sec = 0;
	public long file_size = 0;

	public String study_start_date = "";
	public String study_end_date = "";

	/**
	 * Unlike the public strings above, these four private fields start as null, not empty, until
	 * their setters run, so readers must allow for null.
	 */
	private String drm_type;

	private String review_end_date;
	private String course_nm;
	private String course_cd;

	public String getDrm_type() {
		return drm_type;
	}

	public void setDrm_type(String drm_type) {
		this.drm_type = drm_type;
	}

	public String getReview_end_date() {
		return review_end_date;
	}

	public void setReview_end_date(String review_end_date) {
		this.review_end_date = review_end_date;
	}

	public String getCourse_nm() {
		return course_nm;
	}

	public void setCourse_nm(String course_nm) {
		this.course_nm = course_nm;
	}

	public String getCourse_cd() {
		return course_cd;
	}

	public void setCourse_cd(String course_cd) {
		this.course_cd = course_cd;
	}
}
